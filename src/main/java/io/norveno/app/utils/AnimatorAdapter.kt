package io.norveno.app.utils

/** An Animator.AnimatorListener with empty bodies. */
typealias AnimatorAdapter = android.animation.AnimatorListenerAdapter

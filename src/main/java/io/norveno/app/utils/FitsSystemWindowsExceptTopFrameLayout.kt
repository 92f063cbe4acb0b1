/*
 * Uses the left, right and bottom system-window insets as this layout's own padding, and passes
 * only the top inset on to its children.
 */
package io.norveno.app.utils

import android.content.Context
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.FrameLayout

@Suppress("DEPRECATION")
class FitsSystemWindowsExceptTopFrameLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        setPadding(insets.systemWindowInsetLeft, 0, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
        return insets.replaceSystemWindowInsets(0, insets.systemWindowInsetTop, 0, 0)
    }
}

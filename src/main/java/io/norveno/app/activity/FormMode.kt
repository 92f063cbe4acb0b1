/*
 * Two form modes; opposite() swaps them, so SIGNIN gives SUBMISSION.
 */
package io.norveno.app.activity

internal enum class FormMode {
    SIGNIN,
    SUBMISSION;

    fun opposite() = when(this) {
        SIGNIN -> SUBMISSION
        SUBMISSION -> SIGNIN
    }
}

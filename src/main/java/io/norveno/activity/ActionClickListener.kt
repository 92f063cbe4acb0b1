/*
 * Adapts a Kotlin lambda to Android's View.OnClickListener, passing each clicked view to it.
 */
package io.norveno.activity

import android.view.View

internal class ActionClickListener(private val action: (v: View) -> Unit) : android.view.View.OnClickListener {
    override fun onClick(view: View) = this.action(view)
}

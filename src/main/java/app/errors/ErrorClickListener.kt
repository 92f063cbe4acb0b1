/*
 * Wraps a (View) -> Unit callback as a click listener and passes it the clicked view.
 */
package app.errors

import android.view.View

class ErrorClickListener(private val callback : (View) -> Unit) : View.OnClickListener {
    override fun onClick(view : View) {
        this.callback.invoke(view)
    }
}

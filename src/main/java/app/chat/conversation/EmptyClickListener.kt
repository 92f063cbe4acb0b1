/*
 * Click listener whose onClick ignores every click; a single shared instance.
 */
package app.chat.conversation

import android.view.View

internal object EmptyClickListener: View.OnClickListener {
    override fun onClick(view: View) { }
}

/*
 * Turns a Kotlin lambda into a View.OnClickListener by forwarding each click.
 */
package app.chat.conversation

import android.view.View

class ClickListener(private val listener: (View?) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) { this.listener(v)
    }
}

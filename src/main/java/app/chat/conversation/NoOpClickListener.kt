/*
 * Shared click listener that does nothing; its onClick also accepts a null view.
 */
package app.chat.conversation

import android.view.View

internal object NoOpClickListener: View.OnClickListener {
    override fun onClick(v: View?) { }
}

/*
 * Abstract AppCompat activity base that makes subclasses set up their views and bind a list of
 * Message items.
 */
package io.norveno.activity

import androidx.appcompat.app.AppCompatActivity
import app.conversation.json.Message
import java.util.ArrayList

internal abstract class NorvenoBaseActivity: AppCompatActivity() {
    internal abstract fun setupViews()
    internal abstract fun bindItems(items: ArrayList<Message>)
}

/*
 * On a successful status-set response, hides the fragment's progress bar, shows a short "marked as
 * done" toast through the application context, and calls finishActivityIfNeeded on the fragment.
 * Nothing happens when the fragment, its view or the progress bar is gone.
 */
package app.chat.conversation

import android.widget.ProgressBar
import android.view.View
import android.widget.Toast
import io.norveno.app.R
import io.norveno.app.http.ConversationsService
import java.lang.ref.WeakReference

internal class MarkAsDoneResponseHandler(   private val reference: WeakReference<ChatFragment>): Function1<ConversationsService.ConversationStatusSetResponse, Unit> {
    override fun invoke(response: ConversationsService.ConversationStatusSetResponse) {
        reference.get()?.let { chatFragment ->
            chatFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.let { progressbar -> progressbar.visibility = View.GONE
                Toast.makeText(progressbar.context.applicationContext, R.string.conversation_marked_as_done, Toast.LENGTH_SHORT).show()
                chatFragment.finishActivityIfNeeded()
            }
        }
    }
}

/*
 * Handles a failed request to assign a conversation to a given inbox. It hides the fragment's
 * progress bar, calls ApiClient.assignConversation for the same conversation and inbox, and shows
 * the error message in a 6000 ms snackbar whose assign action calls assign(inbox) on the fragment.
 */
package app.chat.conversation

import android.widget.ProgressBar
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import io.norveno.app.R
import io.norveno.app.http.ApiClient
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.models.Conversation
import io.norveno.app.models.Inbox
import java.lang.ref.WeakReference

internal class AssignErrorHandler(
        private val reference: WeakReference<ChatFragment>,
        private val conversation: Conversation,
        private val inbox: Inbox): Function1<ErrorRx.Error?, Unit> {

    override operator fun invoke(error: ErrorRx.Error?) {
        // Nothing happens when the fragment has been released or has no view or progress bar. The
        // snackbar action reads the weak reference again when tapped.
        reference.get()?.let { chatFragment ->
            chatFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.let { progressBar ->
                progressBar.visibility = View.GONE
                ApiClient.assignConversation(conversation, inbox)
                Snackbar.make(progressBar, ErrorRx.Error.getErrorMessage(progressBar.context, error), 6000).apply {
                    setAction(R.string.assign) { reference.get()?.assign(inbox) }
                    setActionTextColor(ContextCompat.getColor(progressBar.context, R.color.malibu))
                }.show()
            }
        }
    }
}

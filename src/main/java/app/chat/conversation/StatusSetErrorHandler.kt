/*
 * Error callback for a conversation status change. It is tied to the fragment through a weak
 * reference, so a failure that arrives after the screen is gone, or when no view or progress bar
 * is found, does nothing.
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
import java.lang.ref.WeakReference

/**
 * The conversation is captured at construction, so removeConversationFromInbox always acts on this
 * object, whatever the fragment shows later.
 */
internal class StatusSetErrorHandler(   private val reference: WeakReference<ChatFragment>,
                                      private val conversation: Conversation): Function1<ErrorRx.Error?, Unit> {
    /**
     * Hides the progress bar, calls removeConversationFromInbox, then shows a 6000 ms snackbar.
     * Its close action calls markAsDone on the fragment, if it still exists.
     */
    override fun invoke(error: ErrorRx.Error?) {
        reference.get()?.let { chatFragment ->
            chatFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.let { progressbar -> progressbar.visibility = View.GONE
                ApiClient.removeConversationFromInbox(conversation, context = progressbar.context)
                Snackbar.make(progressbar, ErrorRx.Error.getErrorMessage(progressbar.context, error), 6000).apply {
                    setAction(R.string.close) { reference.get()?.markAsDone() }
                    setActionTextColor(ContextCompat.getColor(progressbar.context, R.color.malibu))
                }.show()
            }
        }
    }
}

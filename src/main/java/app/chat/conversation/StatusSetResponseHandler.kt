/*
 * On a successful status-set response, hides the fragment's progress bar and does nothing else.
 * The response is not read, and a released fragment or missing view is ignored.
 */
package app.chat.conversation

import io.norveno.app.R
import android.widget.ProgressBar
import android.view.View
import io.norveno.app.http.ConversationsService
import java.lang.ref.WeakReference

internal class StatusSetResponseHandler(
        private val reference: WeakReference<ChatFragment>): Function1<ConversationsService.ConversationStatusSetResponse, Unit> {
    override operator fun invoke(response: ConversationsService.ConversationStatusSetResponse) {
        reference.get()?.let { chatFragment ->
            chatFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }
}

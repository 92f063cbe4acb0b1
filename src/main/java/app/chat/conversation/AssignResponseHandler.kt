/*
 * Handles a successful assignment response. It hides the fragment's progress bar and, unless the
 * target inbox is of account type with an id equal to Session.currentAccountId, shows a short
 * "assigned to" toast with the inbox label and calls finishActivityIfNeeded on the fragment.
 */
package app.chat.conversation

import android.widget.ProgressBar
import android.view.View
import android.widget.Toast
import io.norveno.app.R
import io.norveno.app.http.ConversationsService
import io.norveno.app.models.Inbox
import io.norveno.app.models.Session
import java.lang.ref.WeakReference

internal class AssignResponseHandler(
        private val reference: WeakReference<ChatFragment>,
        private val inbox: Inbox): Function1<ConversationsService.AssignResponse, Unit> {
    override operator fun invoke(response: ConversationsService.AssignResponse) {
        reference.get()?.let { chatFragment ->
            chatFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.let {
                progressbar -> progressbar.visibility = View.GONE
                // For example, an account-type inbox whose id equals the current account id skips
                // both the toast and finishActivityIfNeeded, while any other inbox gets both.
                if(!(inbox.assignerType.isAccount && Session.currentAccountId == inbox.id)) {
                    Toast.makeText(progressbar.context.applicationContext, progressbar.context.getString(R.string.assigned_to_X, inbox.inboxLabel), Toast.LENGTH_SHORT).show()
                    chatFragment.finishActivityIfNeeded()
                }
            }
        }
    }
}

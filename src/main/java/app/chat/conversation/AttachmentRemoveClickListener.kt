/*
 * Asks the user to confirm removing one pending attachment. On confirmation it removes the clicked
 * view from the fragment's input_attachments layout, drops the attachment from the fragment's
 * attachments list, and calls updateSendButton. No dialog appears when no activity is found for
 * the view.
 */
package app.chat.conversation

import android.widget.LinearLayout
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import io.norveno.app.R
import io.norveno.app.models.ChatMessage
import io.norveno.app.utils.ActivityUtils
import java.lang.ref.WeakReference

internal class AttachmentRemoveClickListener(
        private val attachment: ChatMessage.Attachment,

        private val reference: WeakReference<ChatFragment>): View.OnClickListener {

    override fun onClick(view: View) {
        // The clicked view is held only weakly while the dialog is open. If it has been released,
        // removing the view is skipped, but the list update and send-button refresh still run.
        ActivityUtils.weakRef(view).let { weakThis ->
            ActivityUtils.findActivity(view)?.let { activity -> AlertDialog.Builder(activity)
                    .setTitle(R.string.attachments__choose_a_file_to_attach)
                    .setMessage(activity.getString(R.string.attachments__cancel_attachment, attachment.localFileName))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.remove, DialogInterface.OnClickListener { _, _ ->
                        reference.get()?.let{ chatFragment ->
                            weakThis.get()?.let { view -> chatFragment.view?.findViewById<LinearLayout>(R.id.input_attachments)?.removeView(view) }
                            chatFragment.attachments.remove(attachment)
                            chatFragment.updateSendButton()
                        }
                    }).setCancelable(true).show()
            }
        }
    }
}

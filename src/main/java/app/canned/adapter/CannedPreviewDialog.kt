/*
 * Previews a canned response in a dialog and lets the user edit it or send it back to the caller.
 * show() passes the id, title and user id as arguments and sets the selection callback directly on
 * the instance. onCreateView builds the toolbar, or shows an error toast and closes when there is
 * no title. onViewCreated asks ApiClient to render the text, and applyText stores it in cannedText
 * and swaps the progress bar for the content. Send reads cannedText, so it does nothing until a
 * render or an edit has supplied text.
 */
package app.canned.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.htmleditor.HtmlEditorDialog
import io.norveno.app.R.id as ViewIds
import io.norveno.app.R
import io.norveno.app.http.ApiClient
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.models.Canned
import io.norveno.app.models.Session
import io.norveno.app.utils.weakReference
import io.norveno.app.utils.ChatAttachmentViewUtils
import io.norveno.app.utils.LinkMovementTextView
import io.norveno.app.utils.ViewUtils
import java.lang.ref.WeakReference

internal class CannedPreviewDialog : DialogFragment() {
    companion object {
        fun show(
            fm: FragmentManager,
            canned: Canned,
            userId: Long,
            onCannedSelected: (String) -> Unit
        ) {
            // The callback is not saved in the Bundle, so only the instance built here holds it.
            CannedPreviewDialog().apply {
                arguments = Bundle().apply {
                    putLong("cannedResponseId", canned.cannedResponseId)
                    putString("cannedTitle", canned.title)
                    putLong("userId", userId)
                }
                this.onCannedSelected = onCannedSelected
            }.show(fm, "CannedPreviewDialog")
        }
    }

    private var onCannedSelected: ((String) -> Unit)? = null
    /**
     * Starts as null, and the send item ignores taps until a render or an edit sets it.
     */
    private var cannedText: String? = null

    /**
     * Render success and the HTML editor result both call this. The text is stored even when the
     * view is gone, because every view lookup is null-safe.
     */
    private fun applyText(text: String?) {
        this.cannedText = text
        this.view
            ?.findViewById<LinkMovementTextView>(ViewIds.content)
            ?.let { it.text = ViewUtils.toSpanned(text, it) }
        this.view?.findViewById<ProgressBar>(ViewIds.progress)?.visibility = View.GONE
        this.view?.findViewById<LinkMovementTextView>(ViewIds.content)?.visibility = View.VISIBLE
    }

    // Failures while dismissing are ignored
    override fun dismiss() {
        try {
            super.dismiss()
        } catch (_: Exception) {
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The elvis return happens only when arguments is null; a missing key gives the default 0.
        val cannedResponseId = this.arguments?.getLong("cannedResponseId", 0) ?: return
        val userId = this.arguments?.getLong("userId", 0) ?: return
        // Results arrive asynchronously, so both callbacks reach the dialog through a weak
        // reference. If it has been collected, the result is dropped.
        val dialogRef: WeakReference<CannedPreviewDialog> = this.weakReference()
        ApiClient.renderCanned(
            cannedResponseId, userId,
            { dialogRef.get()?.applyText(it.text) },
            { dialogRef.get()?.apply { ErrorRx.Error.showToast(this.activity, it); dismiss() } }
        )
        ChatAttachmentViewUtils.setAccountAvatar(view.findViewById<ImageView>(ViewIds.icon), Session.currentAccountId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TransparentBackgroundDialogFragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragmentdlg_cannedpreview, container, false)
        // Only the show() path sets the title, so it being null is treated as an error case.
        val title = this.arguments?.getString("cannedTitle", null)
        if (title != null) {
            val toolbar = view.findViewById<Toolbar>(ViewIds.canned_toolbar)
            toolbar.title = title
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            val dialogRef: WeakReference<CannedPreviewDialog> = this.weakReference()
            toolbar.setNavigationOnClickListener { dialogRef.get()?.dismiss() }
            toolbar.inflateMenu(R.menu.fragmentdlg_cannedpreview)
            toolbar.setOnMenuItemClickListener {
                // If the dialog is already gone, the click reports as not handled.
                dialogRef.get()?.run {
                    when (it.itemId) {
                        R.id.menu_action_cannedpreview_edit -> {
                            // The editor opens with the current text, which is still null if
                            // rendering has not finished.
                            this.fragmentManager?.also { fragmentManager -> HtmlEditorDialog.show(fragmentManager, cannedText){ newContent ->
                                this.applyText(newContent)
                            } }
                            true
                        }
                        R.id.menu_action_cannedpreview_send -> {
                            this.cannedText?.also { cannedText ->
                                (this.fragmentManager?.findFragmentByTag("CannedDialog") as? CannedListDialog)?.dismiss()
                                this.dismiss()
                                this.onCannedSelected?.invoke(cannedText)
                            }
                            true
                        }
                        else -> false
                    }
                } ?: false
            }
        } else {
            // The toast uses the application context, so it can still show while this dialog is
            // dismissed on the next line.
            this.activity?.applicationContext?.let {
                Toast.makeText(
                    it,
                    R.string.an_error_occurs_please_try_again, Toast.LENGTH_SHORT
                ).show()
            }
            this.dismiss()
        }
        return view
    }
}

/*
 * Hosts a rich-text HTML editor in a dialog fragment. The editor starts with HTML passed as an
 * argument, and the edited HTML goes to a caller-supplied callback when the toolbar's preview item
 * is chosen. show stores the starting HTML in the arguments bundle and the callback in a field.
 * onCreateView then loads the editor and wires the toolbar and formatting buttons. Every listener
 * holds only a weak reference to the dialog or editor and does nothing once that reference is
 * cleared.
 */
package app.htmleditor

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import io.norveno.app.R
import io.norveno.app.utils.asWeakReference
import io.norveno.app.utils.dpToPx
import java.lang.ref.WeakReference
import jp.wasabeef.richeditor.RichEditor

/**
 * Open an Html Editor in a dialog
 *
 * Return the html content through {@link HtmlEditorDialog#onEditComplete}
 */
internal class HtmlEditorDialog : DialogFragment() {

    companion object {
        /**
         * Open an html editor
         * @param fm The support fragment manager
         * @param html The Html string you want to edit
         * @param onEditComplete the callback to be called with the edited html when the edit is confirmed
         */
        fun show(fm: FragmentManager, html: String?, onEditComplete: (String)->Unit) {
            val dialog = HtmlEditorDialog()
            val bundle = Bundle()
            // The key "htmlContent" must match the one read in onCreateView.
            bundle.putString("htmlContent", html)
            dialog.arguments = bundle
            // The callback is set on this instance before show, so it is in place by the time the
            // view is built and any click can reach it.
            dialog.onEditComplete = onEditComplete
            dialog.show(fm, "HtmlEditorDialog")
        }
    }

    /**
     * Held only in memory, not in the arguments bundle, so only the instance built by show carries
     * it.
     */
    private var onEditComplete:((String)-> Unit)? = null
    /**
     * Reads the current markup from the editor inside this fragment's view. It falls back to an
     * empty string when the view, the editor or its html is null.
     */
    private fun getHtml():String = this.view?.findViewById<RichEditor>(R.id.richeditor)?.html?:""

    override fun dismiss() {
        // Exceptions on dismissing are ignored
        try {
            super.dismiss()
        } catch (e: Exception) {
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Called in onCreate, before the dialog window is created. STYLE_NO_TITLE drops the window
        // title, leaving the layout's toolbar as the only header.
        setStyle(STYLE_NO_TITLE, R.style.TransparentBackgroundDialogFragment)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragmentdlg_htmleditor, container, false)

        v.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // The back and menu listeners share one weak reference, so listeners held by the toolbar
        // do not keep the fragment reachable through them.
        val dialogRef = this.asWeakReference()
        v.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(BackClickListener(dialogRef))
        v.findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.fragmentdlg_htmleditor)
        v.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(MenuItemClickListener(dialogRef))

        v.findViewById<RichEditor>(R.id.richeditor).html = arguments?.getString("htmlContent")

        // All eight formatting buttons share one weak reference to the editor.
        val wr_editor = v.findViewById<RichEditor>(R.id.richeditor).asWeakReference()
        v.findViewById<View>(R.id.action_bold).setOnClickListener(BoldClickListener(wr_editor))
        v.findViewById<View>(R.id.action_italic).setOnClickListener(ItalicClickListener(wr_editor))
        v.findViewById<View>(R.id.action_underline).setOnClickListener(UnderlineClickListener(wr_editor))
        v.findViewById<View>(R.id.action_insert_numbers).setOnClickListener(InsertNumbersClickListener(wr_editor))
        v.findViewById<View>(R.id.action_insert_bullets).setOnClickListener(InsertBulletsClickListener(wr_editor))
        v.findViewById<View>(R.id.action_insert_link).setOnClickListener(InsertLinkClickListener(wr_editor))
        v.findViewById<View>(R.id.action_undo).setOnClickListener(UndoClickListener(wr_editor))
        v.findViewById<View>(R.id.action_redo).setOnClickListener(RedoClickListener(wr_editor))

        return v
    }

    /**
     * Dismisses without invoking onEditComplete, so leaving through the back arrow drops the
     * edits.
     */
    private class BackClickListener(private val reference: WeakReference<HtmlEditorDialog>) : View.OnClickListener {
        override fun onClick(v: View?) {
            reference.get()?.dismiss()
        }
    }

    /**
     * Only the preview item is handled here. Any other id returns false, so the toolbar treats
     * that click as not consumed.
     */
    private class MenuItemClickListener(private val reference: WeakReference<HtmlEditorDialog>) : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            when(item.itemId) {
                R.id.menu_action_htmleditor_preview -> {
                    reference.get()?.let {
                        dialog->
                        dialog.dismiss()
                        // The html is read after the dismiss call, from the same dialog instance.
                        dialog.onEditComplete?.invoke(dialog.getHtml())
                    }
                }
                else -> return false
            }
            // Reached only for the preview item, marking the click consumed even when the dialog
            // reference was already cleared.
            return true
        }

    }

    /**
     * Bold, italic, underline, numbers and bullets each forward one call to the editor, and a
     * click after the editor is collected is ignored.
     */
    private class BoldClickListener(private val reference: WeakReference<RichEditor>) : View.OnClickListener {
        override fun onClick(v: View?) {
            reference.get()?.setBold()
        }
    }

    private class ItalicClickListener(private val reference: WeakReference<RichEditor>) : View.OnClickListener {
        override fun onClick(v: View?) {
            reference.get()?.setItalic()
        }
    }

    private class UnderlineClickListener(private val reference: WeakReference<RichEditor>) : View.OnClickListener {
        override fun onClick(v: View?) {
            reference.get()?.setUnderline()
        }
    }

    private class InsertNumbersClickListener(private val reference: WeakReference<RichEditor>) : View.OnClickListener {
        override fun onClick(v: View?) {
            reference.get()?.setNumbers()
        }
    }

    private class InsertBulletsClickListener(private val reference: WeakReference<RichEditor>) : View.OnClickListener {
        override fun onClick(v: View?) {
            reference.get()?.setBullets()
        }
    }

    private class InsertLinkClickListener(private val reference: WeakReference<RichEditor>) : View.OnClickListener {

        /**
         * Stateless, so one shared object serves every prompt. Cancelling only closes the link
         * prompt and leaves the editor untouched.
         */
        private object CancelClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.cancel()
            }
        }

        /**
         * Builds a prompt with an optional title field above a URL field. The prompt is created
         * from the clicked view's context, which must therefore be non-null.
         */
        override fun onClick(v: View?) {
            val insert_title = EditText(v!!.context)
            insert_title.inputType = InputType.TYPE_CLASS_TEXT
            insert_title.setHint(R.string.optional_title)
            val insert_url = EditText(v.context)
            insert_url.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            insert_url.setHint(R.string.insert_an_url)

            AlertDialog.Builder(v.context).let { builder ->
                builder.setTitle(R.string.insert_a_link)
                builder.setView(LinearLayout(v.context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPaddingRelative(20.dpToPx(), 0, 20.dpToPx(), 0)
                    addView(insert_title, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    addView(insert_url, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                })
                builder.setPositiveButton(R.string.confirm) { _, _ ->
                    var url = insert_url.text.toString()
                    if (Patterns.WEB_URL.matcher(url).matches()) {
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url
                        }
                        reference.get()?.insertLink(url, insert_title.text.toString().takeIf { it.isNotEmpty() } ?: url)
                    } else {
                        // A rejected URL only shows a toast. Nothing is inserted, and the text
                        // typed into the prompt is not kept for another try.
                        Toast.makeText(insert_url.context.applicationContext, R.string.malformedurlinserted, Toast.LENGTH_SHORT).show()
                    }
                }
                builder.setNegativeButton(R.string.cancel, CancelClickListener)
                builder.show()
            }
        }
    }

    /**
     * Undo and redo forward to the editor's own history and, like the other formatting buttons, do
     * nothing once the editor reference is cleared.
     */
    private class UndoClickListener(private val reference: WeakReference<RichEditor>) : View.OnClickListener {
        override fun onClick(v: View?) {
            reference.get()?.undo()
        }
    }

    private class RedoClickListener(private val reference: WeakReference<RichEditor>) : View.OnClickListener {
        override fun onClick(v: View?) {
            reference.get()?.redo()
        }
    }

}

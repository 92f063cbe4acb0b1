/*
 * Follows a canned reply into the HTML editor dialog and back. The test opens the canned list,
 * previews a reply, chooses edit, presses every formatting button and inserts a link, then sends
 * the result. Since the editor's JavaScript never runs, each button is checked through the
 * javascript: URL it last evaluated, and the edited HTML is fed back through the editor's callback
 * URL. The test ends by checking that the server stored exactly that HTML as the new message.
 */
package app.htmleditor

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import app.chat.ACME
import app.chat.chatFragment
import app.chat.openCannedList
import app.chat.openCannedPreview
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.await
import jp.wasabeef.richeditor.RichEditor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * RichEditor is a WebView whose editing runs in JavaScript, which Robolectric does not run: the test
 * plays the page's part (page loaded; the "re-callback://" URL by which the page reports its HTML) and
 * checks the JavaScript calls each button makes.
 */
@RunWith(RobolectricTestRunner::class)
class HtmlEditorDialogTest {
    @get:Rule val stub = StubServerRule()

    @Test
    fun editsACannedReplyAndHandsItsHtmlBackToTheMessage() {
        // openCannedList and openCannedPreview are shared helpers from the chat tests; index 2
        // picks the third canned reply.
        val (chat, list) = openCannedList(stub.server)
        val preview = openCannedPreview(chat, list, 2) // Shipping
        // The content view becomes visible only once the canned reply has loaded.
        await { preview.requireView().findViewById<View>(R.id.content).visibility == View.VISIBLE }
        preview.requireView().findViewById<Toolbar>(R.id.canned_toolbar).menu.performIdentifierAction(R.id.menu_action_cannedpreview_edit, 0)
        await { (chat.supportFragmentManager.findFragmentByTag("HtmlEditorDialog") as? HtmlEditorDialog)?.view != null }
        val editorDialog = chat.supportFragmentManager.findFragmentByTag("HtmlEditorDialog") as HtmlEditorDialog
        val root = editorDialog.requireView()
        val editor = root.findViewById<RichEditor>(R.id.richeditor)
        // The editor starts out holding the canned reply's stored HTML.
        assertEquals("<p>We ship in 3 to 5 days.</p>", editor.html)

        val page = shadowOf(editor)
        // Reports the editor page as loaded, as the page itself would, before any button is
        // pressed.
        page.webViewClient.onPageFinished(editor, "file:///android_asset/editor.html")
        // Each button maps to exactly one RE command, and every click overwrites
        // lastEvaluatedJavascript, so each assertion sees only its own button's call.
        val calls = mapOf(R.id.action_bold to "RE.setBold();", R.id.action_italic to "RE.setItalic();",
                R.id.action_underline to "RE.setUnderline();", R.id.action_insert_numbers to "RE.setNumbers();",
                R.id.action_insert_bullets to "RE.setBullets();", R.id.action_undo to "RE.undo();", R.id.action_redo to "RE.redo();")
        calls.forEach { (button, js) ->
            root.findViewById<View>(button).performClick()
            assertEquals("javascript:$js", page.lastEvaluatedJavascript)
        }
        root.findViewById<View>(R.id.action_insert_link).performClick()
        val linkDialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The link dialog's custom view holds a LinearLayout whose first two children are the
        // title and URL fields, in that order.
        val fields = linkDialog.findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as LinearLayout // title, url
        (fields.getChildAt(0) as EditText).setText("Tracking")
        (fields.getChildAt(1) as EditText).setText("acme.test/track")
        linkDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button's handler runs later, so the test waits for the insertLink call
        // before checking it.
        await { page.lastEvaluatedJavascript.contains("insertLink") } // the dialog's button runs through its handler
        assertEquals("javascript:RE.insertLink('http://acme.test/track', 'Tracking');", page.lastEvaluatedJavascript)

        // the page reports its new HTML; "preview" hands it back to the canned preview, which sends it
        val edited = "<p><b>We ship</b> in 3 to 5 days: <a href=\"http://acme.test/track\">Tracking</a></p>"
        // The HTML is URL-encoded after the callback scheme, the form in which the page reports
        // its content.
        page.webViewClient.shouldOverrideUrlLoading(editor, "re-callback://" + Uri.encode(edited))
        // Preview hands the edited HTML back to the canned preview, whose send action then posts
        // it.
        root.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_action_htmleditor_preview, 0)
        preview.requireView().findViewById<Toolbar>(R.id.canned_toolbar).menu.performIdentifierAction(R.id.menu_action_cannedpreview_send, 0)
        // Waits for a message id above 5004, so the first item in the message list is the one just
        // sent.
        await { chat.chatFragment.adapter.messages.first().conversationMessageId > 5004 }
        // The last message the server holds for conversation 1001 must carry exactly the edited
        // HTML.
        assertEquals(edited, stub.server.messages(ACME, 1001).last().asJsonObject["content"].asString)
    }
}

/*
 * Rolls back a tag chip whose add request failed and then reports the error, holding the chip only
 * through a weak reference so it does not keep the view alive. When the chip view has already been
 * collected, invoke does nothing, not even showing the toast. The chip is detached from its parent
 * whether or not the tag was still in the user's tags.
 */
package app.userinfos.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import io.norveno.app.R
import io.norveno.app.http.response.ErrorRx
import java.lang.ref.WeakReference

/**
 * On a failed add request (UserInfosAdapter), takes back the tag and its chip the way
 * TagRemoveListener removes them, and then shows the error toast.
 */
internal class TagRemoveErrorHandler(private val weakView: WeakReference<View>,
                                     linkParent: AutoCompleteTextView?,
                                     private val holder: UserInfosAdapter.TagHolder,
                                     private val tag: String): Function1<ErrorRx.Error?, Unit> {
    override fun invoke(error: ErrorRx.Error?) {
        this.weakView.get()?.let { view ->
            UserInfosAdapter.infosOf(holder.adapter)?.tags?.let { tags ->
                if(tags.removeTag(tag)) {
                    // The suggestions are rebuilt only when the tag was actually removed, and the
                    // tag input is looked up in the chip's grandparent view.
                    view.parent
                        ?.parent
                        ?.let { it as? ViewGroup }
                        ?.findViewById<AutoCompleteTextView?>(R.id.li_userinfo_tags_input)
                        ?.let {
                            it.setAdapter(ArrayAdapter<String>(view.context, android.R.layout.simple_dropdown_item_1line, tags.getAvailableTags()))
                            // Clearing and then requesting focus makes the input take focus again
                            // with the new adapter in place.
                            it.clearFocus()
                            it.requestFocus()
                        }
                }
            }
            (view.parent as? ViewGroup)?.removeView(view)

            // Shown after the rollback, with a null error passed on unchanged.
            ErrorRx.Error.showToast(view.context.applicationContext, error)
        }
    }
}

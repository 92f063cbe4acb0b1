/*
 * Removes a tag chip when it is clicked: it sends the removal to the server, drops the tag from
 * the loaded user infos, refreshes the tag input's suggestions and detaches the clicked view. The
 * request is fired without waiting for its result, so the local removal happens even if the server
 * call fails later.
 */
package app.userinfos.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import com.google.android.flexbox.FlexboxLayout
import io.norveno.app.R
import io.norveno.app.http.ApiClient

internal class TagRemoveListener(private val tagView: View,
                                 private val holder: UserInfosAdapter.TagHolder,
                                 private val tag: String,
                                 listParent: FlexboxLayout): View.OnClickListener {

    override fun onClick(tagViewToRemove: View) {
        // With no assigner set on the adapter, no request is sent and only the local state
        // changes.
        UserInfosAdapter.assignerOf(holder.adapter)?.let {
            ApiClient.removeUserTag(userId = it.id, tag = tag)
        }
        UserInfosAdapter.infosOf(holder.adapter)?.tags?.let { tags ->
            if(tags.removeTag(tag)) {
                // Refresh the suggestions of the tag input with the tags now available
                tagView.parent
                    ?.parent
                    ?.let { it as? ViewGroup }
                    ?.findViewById<AutoCompleteTextView?>(R.id.li_userinfo_tags_input)
                    ?.let {
                        it.setAdapter(ArrayAdapter<String>(tagViewToRemove.context, android.R.layout.simple_dropdown_item_1line, tags.getAvailableTags()))
                        it.clearFocus()
                        it.requestFocus()
                    }
            }
        }
        tagViewToRemove.parent?.let { it as? ViewGroup }?.removeView(tagViewToRemove)
    }
}

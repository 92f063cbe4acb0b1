/*
 * Turns a user's UserInfos and assigner into a flat list of rows. Setting userInfos or assigner
 * rebuilds every row, while setting blocked rebinds only the header. Each row's layout id doubles
 * as its view type, which picks the holder. TagHolder edits the tags in place and sends each new
 * tag to the server.
 */
package app.userinfos.ui

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import io.norveno.app.R
import io.norveno.app.http.ApiClient
import io.norveno.app.models.UserAccountAssigner
import io.norveno.app.models.UserInfos
import io.norveno.app.utils.ViewUtils
import java.lang.ref.WeakReference

/**
 * The rows of the Info tab: a transparent row over the map when the user has a position, a header
 * with the user's name, email and blocked state, the rows UserInfos builds, and the tags row.
 */
internal class UserInfosAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var userInfos: UserInfos? = null
        set(value) {
            field = value
            this.rebuildRows()
        }
    var assigner: UserAccountAssigner? = null
        set(value) {
            field = value
            this.rebuildRows()
        }
    var blocked: Boolean = false
        set(value) {
            field = value
            // Only the header shows the blocked state, so only that row is rebound. indexOf gives
            // -1 when the header is absent, and then nothing is notified.
            this.rows.indexOf(UserInfos.Row.Header).takeIf { it >= 0 }?.let { this.notifyItemChanged(it) }
        }

    /**
     * Starts with the header alone, the same as rebuildRows yields for a null userInfos.
     */
    private var rows: List<UserInfos.Row> = listOf(UserInfos.Row.Header)

    /**
     * Builds the rows in order: map padding only when latLng is set, then the header, every row of
     * infos, and finally tags. Example: infos with a position and three rows gives six rows; null
     * infos gives only the header.
     */
    private fun rebuildRows() {
        val infos = this.userInfos
        this.rows = ArrayList<UserInfos.Row>().apply {
            if (infos?.latLng != null) this.add(UserInfos.Row.PaddingForMap)
            this.add(UserInfos.Row.Header)
            if (infos != null) {
                this.addAll(infos)
                this.add(UserInfos.Row.Tags)
            }
        }
        this.notifyDataSetChanged()
    }

    /**
     * Full-width rows take every span; value rows share a line two by two on tablets.
     */
    fun createLayoutManager(context: Context): RecyclerView.LayoutManager =
        GridLayoutManager(context, if (ViewUtils.phoneLayout) 1 else 2).also { lm ->
            lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // A null row (a position past the end) or a full-width row takes every span. With
                // two columns, two half-width value rows share a line.
                override fun getSpanSize(position: Int): Int =
                    if (this@UserInfosAdapter.rows.getOrNull(position)?.spanMatchWidth != false) lm.spanCount else 1
            }
        }

    override fun getItemCount(): Int = this.rows.size

    /**
     * The layout id serves as the view type. Level.Second rows get their own layout; in the
     * fallback, spanMatchWidth picks a label-only layout over a label-and-value one.
     */
    override fun getItemViewType(position: Int): Int = when (val row = this.rows[position]) {
        UserInfos.Row.PaddingForMap -> R.layout.li_userinfo_map_padding
        UserInfos.Row.Header -> R.layout.li_userinfo_header
        UserInfos.Row.Tags -> R.layout.li_userinfo_tags
        is UserInfos.Row.Section -> R.layout.li_userinfo_section
        is UserInfos.Row.Level.Second<*> -> R.layout.li_userinfo_row_second
        else -> if (row.spanMatchWidth) R.layout.li_userinfo_label else R.layout.li_userinfo_row
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.li_userinfo_tags -> TagHolder(view)
            R.layout.li_userinfo_header -> HeaderHolder(view)
            R.layout.li_userinfo_map_padding -> object : RecyclerView.ViewHolder(view) {}
            else -> RowHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TagHolder -> holder.bind()
            is HeaderHolder -> holder.bind()
            is RowHolder -> holder.bind(this.rows[position])
        }
    }

    private inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.name)
        private val email: TextView = view.findViewById(R.id.email)
        private val blockedLabel: TextView = view.findViewById(R.id.li_userinfo_blocked)

        fun bind() {
            // Falls back to the assigner's name while userInfos is missing or has no name.
            this.name.text = this@UserInfosAdapter.userInfos?.name ?: this@UserInfosAdapter.assigner?.name
            this.email.text = this@UserInfosAdapter.userInfos?.email
            // Hides the email line when it is empty, so no blank gap shows.
            this.email.visibility = if (this.email.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            this.blockedLabel.visibility = if (this@UserInfosAdapter.blocked) View.VISIBLE else View.GONE
        }
    }

    /**
     * Sections show their icon and label; value rows show label and value; label rows only the label.
     */
    private class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val label: TextView = view.findViewById(R.id.li_userinfo_label)
        /**
         * Nullable because only some row layouts contain a value or an icon, and findViewById
         * returns null when they are absent.
         */
        private val value: TextView? = view.findViewById(R.id.li_userinfo_value)
        private val icon: ImageView? = view.findViewById(R.id.icon)

        fun bind(row: UserInfos.Row) {
            this.label.text = row.label
            // FTimeAgo is tested before the general Level case, so time-ago rows pass the value
            // view to row.register instead of getting a fixed text. For other Level rows, a null
            // value clears the text.
            when (row) {
                is UserInfos.Row.Section -> this.icon?.setImageResource(row.iconDrawableRes)
                is UserInfos.Row.Level.Second.FTimeAgo -> this.value?.let { row.register(it) }
                is UserInfos.Row.Level<*> -> this.value?.text = row.value?.toString()
                else -> {}
            }
        }
    }

    /**
     * The user's tags as chips in a FlexboxLayout, and an input that adds one from the suggestions.
     */
    inner class TagHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adapter: UserInfosAdapter get() = this@UserInfosAdapter
        private val flexbox: FlexboxLayout = view.findViewById(R.id.li_userinfo_tags_flexbox)
        private val input: AutoCompleteTextView = view.findViewById(R.id.li_userinfo_tags_input)

        /**
         * The listeners are set once per holder and read userInfos when triggered, so they follow
         * later rebinds.
         */
        init {
            this.input.setOnItemClickListener { parent, _, position, _ ->
                this.addTag(parent.getItemAtPosition(position).toString())
            }
            this.input.setOnEditorActionListener { textView, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                    this.addTag(textView.text.toString())
                    true
                } else false
            }
        }

        fun bind() {
            // Clearing first keeps a rebind from stacking duplicate chips. Without tags, the
            // flexbox stays empty and the suggestions are not refreshed.
            this.flexbox.removeAllViews()
            val tags = this@UserInfosAdapter.userInfos?.tags ?: return
            tags.getUserTagsSequence().forEach { this.addChip(it) }
            this.refreshSuggestions(tags)
        }

        private fun addChip(tag: String): View =
            (LayoutInflater.from(this.flexbox.context).inflate(R.layout.li_userinfo_tag, this.flexbox, false) as TextView).also { chip ->
                chip.text = tag
                chip.setOnClickListener(TagRemoveListener(chip, this, tag, this.flexbox))
                this.flexbox.addView(chip)
            }

        private fun refreshSuggestions(tags: UserInfos.UserInfosTags) {
            this.input.setAdapter(ArrayAdapter<String>(this.input.context, android.R.layout.simple_dropdown_item_1line, tags.getAvailableTags()))
        }

        /**
         * The chip is shown at once; if the server refuses the tag, TagRemoveErrorHandler takes it
         * back.
         */
        private fun addTag(text: String) {
            // The input is trimmed, so " vip " adds vip. A blank entry or missing tags returns
            // before the field is cleared.
            val tag = text.trim()
            val tags = this@UserInfosAdapter.userInfos?.tags ?: return
            if (tag.isEmpty()) return
            // When addTag returns false, no chip is shown and no request is sent, but the field is
            // still cleared and the suggestions refreshed.
            if (tags.addTag(tag)) {
                val chip = this.addChip(tag)
                // Without an assigner, the chip is shown but nothing is sent. The handler receives
                // the chip through a WeakReference, along with the input, holder and tag.
                this@UserInfosAdapter.assigner?.let { assigner ->
                    ApiClient.addUserTag(assigner.id, tag, TagRemoveErrorHandler(WeakReference(chip), this.input, this, tag))
                }
            }
            this.input.setText("")
            this.refreshSuggestions(tags)
        }
    }

    companion object {
        /**
         * Static accessors for the current userInfos and assigner of a given adapter.
         */
        fun infosOf(adapter: UserInfosAdapter): UserInfos? = adapter.userInfos
        fun assignerOf(adapter: UserInfosAdapter): UserAccountAssigner? = adapter.assigner
    }
}

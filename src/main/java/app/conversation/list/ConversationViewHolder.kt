/*
 * Binds a Conversation into one of two row layouts chosen by ConversationListType, and opens the
 * chat when the row is tapped. bindItem works by payload. The full-update payload refreshes the
 * avatar, name, time and status, then also runs the typing and online blocks. Payload 1 redoes
 * only the message text, and payload 2 redoes only the online indicator. onUnbind cancels the
 * TimeAgo work that bindItem schedules on the time view, so a recycled row stops updating the old
 * view.
 */
package app.conversation.list

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.chat.TimeAgo
import io.norveno.app.R.id as ViewIds
import io.norveno.app.R
import io.norveno.app.activity.ChatActivity
import io.norveno.app.models.Conversation
import io.norveno.app.models.Session
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.BindableViewHolder
import io.norveno.app.utils.MediaLoaderUtils

/**
 * The layout kind is kept as a field so the click handler can read it back from the holder.
 */
internal class ConversationViewHolder(parent: ViewGroup, private val conversationItemLayout: ConversationListType): ItemViewHolder<Conversation>(parent, conversationItemLayout.layoutResId) {

    init {
        this.setItemClickListener { holder, item ->
            val activity: Activity = holder.itemView.context as? Activity ?: return@setItemClickListener
            val conversation: Conversation = item as? Conversation ?: return@setItemClickListener
            ChatActivity.launchChat(
                activity,
                conversation,
                (holder as? ConversationViewHolder)?.conversationItemLayout == ConversationListType.APP_CONVERSATION_LIST
            )
        }
    }

    override fun onUnbind() {
        super.onUnbind()
        TimeAgo.cancel(itemView.findViewById(ViewIds.time))
    }

    /**
     * Null while nothing is bound or when the bound item is not a Conversation.
     */
    val conversation:Conversation?
        get() = this.item as? Conversation

    override fun bindItem(item: Conversation, position: Int, payload: Any) {
        if(payload == BindableViewHolder.fullUpdatePayload) {
            itemView.findViewById<ImageView>(ViewIds.icon).apply {
                // Reload the avatar only when its url differs from the one already shown
                item.getImageUrl(ActivityUtils.dpToPx(50))
                    .takeIf { it != this.getTag(R.id.icon) }
                    ?.let {
                        // The url is stored under the icon id tag, and the check above compares
                        // against that tag on the next bind.
                        setTag(R.id.icon, it)
                        MediaLoaderUtils.loadCircularImage(context, it, this, R.drawable.ic_avatar_round_24dp,
                            ActivityUtils.dpToPx(50), circle = true)
                    }
            }
            itemView.findViewById<TextView>(ViewIds.name).apply {
                text = item.getUserName(context.resources)
            }
            TimeAgo.schedule(itemView.findViewById<TextView>(ViewIds.time), item.lastDate,
                TimeAgo.TimeAgoStyle.SHORT)
            // The ?. lets a layout without a status view skip this block.
            itemView.findViewById<TextView>(ViewIds.status)?.apply {
                setText(ActivityUtils.pick(item.isInInbox, R.string.inbox, R.string.done))
                isSelected = item.isInInbox
            }
        }

        // Payload 1: typing status update
        if(payload == BindableViewHolder.fullUpdatePayload || payload == 1) {
            itemView.findViewById<TextView>(ViewIds.text).apply {
                // Order sets priority: the contact typing wins over the account typing, and either
                // one replaces the last message text.
                when {
                    item.userTyping -> {
                        // The typing colour is a fixed colour, while the other branches use a
                        // colour state list.
                        setTextColor(ContextCompat.getColor(context, R.color.malibu))
                        text = resources.getString(R.string._is_typing___, item.getUserName(context.resources))
                    }
                    item.accountTyping != null -> {
                        setTextColor(ContextCompat.getColorStateList(context, R.color.state_fragment_conversation_li_text))
                        text = resources.getString(R.string._is_typing___, item.accountTyping) ?: item.text
                    }
                    else -> {
                        setTextColor(ContextCompat.getColorStateList(context, R.color.state_fragment_conversation_li_text))
                        text = item.text
                    }
                }
                // Shows a pencil at the start of the text when the last message is a note; 0
                // removes any start drawable.
                setCompoundDrawablesWithIntrinsicBounds(ActivityUtils.pick(item.isLastMessageNote, R.drawable.ic_pencil_16dp_yellow, 0), 0, 0, 0)
            }
        }
        // Payload 2: online status update
        if(payload == BindableViewHolder.fullUpdatePayload || payload == 2) {
            // With no current Session the user counts as offline.
            val isOnline = Session.current?.isUserOnline(item.userId) == true
            itemView.findViewById<TextView>(ViewIds.name).apply {
                // Index 0 is the left drawable. It changes only when the online state and the
                // shown indicator disagree, so repeated payload 2 binds leave the view alone.
                val currentIndicator = this.compoundDrawables[0]
                if(isOnline && currentIndicator == null) {
                    this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rd_online, 0, 0, 0)
                } else if(! isOnline && currentIndicator != null) {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
        }
    }

    override fun resetViews(position: Int, payload: Any) { }
}

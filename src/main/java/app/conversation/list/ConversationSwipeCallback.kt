/*
 * Lets the user swipe conversation rows of a ProgressiveConversationList between inbox and
 * archive. getSwipeDirs allows each row only the direction that fits its inbox flag. onChildDraw
 * paints a colored background and an icon behind the moving row. onSwiped sends the status request
 * and drops the row from the list at once, passing along the lastRefreshTime read at swipe time.
 * The success listeners show an undo snackbar only if that time still matches, and the error
 * listeners send the reverse request.
 */
package app.conversation.list

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.norveno.app.R
import io.norveno.app.activity.MainActivity
import io.norveno.app.http.ApiClient
import io.norveno.app.http.ConversationsService
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.models.Conversation
import io.norveno.app.utils.ColoredPaint
import io.norveno.app.utils.ViewUtils

/**
 * The 0 turns off drag directions; LEFT or RIGHT is only the default swipe set, which getSwipeDirs
 * narrows for each row.
 */
internal class ConversationSwipeCallback(private val progressiveList: ProgressiveConversationList,
                                private val recyclerView: RecyclerView
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    /**
     * Archive swipes (right) get the red_badge color behind them, and unarchive swipes (left) get
     * green_badge.
     */
    private val archivePaint = ColoredPaint(ContextCompat.getColor(recyclerView.context, R.color.red_badge))
    private val unarchivePaint = ColoredPaint(ContextCompat.getColor(recyclerView.context, R.color.green_badge))

    /**
     * The !! throws while the callback is being built if either drawable resolves to null.
     */
    private val archiveIcon : Drawable = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_archive_white_24dp)!!
    private val unarchiveIcon : Drawable = ContextCompat.getDrawable(recyclerView.context, R.drawable.ic_unarchive_white_24dp)!!

    /**
     * Both sizes come from the archive icon and are reused for the unarchive icon, so both icons
     * get bounds of the same size.
     */
    private val iconWidth = this.archiveIcon.intrinsicWidth
    private val iconHalfHeight = this.archiveIcon.intrinsicHeight / 2
    /**
     * Centers the icon 36 dp in from the row edge. Example: if dpToPx(36) gives 96 and the icon is
     * 64 px wide, the left offset is 96 - 32 = 64 and the right offset is 64 + 64 = 128, so the
     * icon spans 64..128 px with its center at 96.
     */
    private val iconLeftOffset = ViewUtils.dpToPx(dp = 36) - iconWidth / 2
    private val iconRightOffset = this.iconLeftOffset + iconWidth

    /**
     * Only a ConversationViewHolder with a conversation is handled. A direction that does not
     * match the inbox flag falls through the when, and no request is sent.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Captured before the request so the success listeners can tell whether setConversations
        // replaced the items while the request was in flight.
        val refreshTimeOnSwipe = this.progressiveList.lastRefreshTime
        if(viewHolder is ConversationViewHolder) {
            viewHolder.conversation?.let { conversation ->
                when {
                    // The row is removed at once, before the server answers.
                    conversation.isInInbox && direction == ItemTouchHelper.RIGHT -> { // Swipe right && conversation is inbox -> archive
                        ApiClient.removeConversationFromInbox(conversation, ArchiveSuccessListener(conversation, this, direction, refreshTimeOnSwipe), ArchiveErrorListener(conversation))
                        // Removes every item with this id through ConversationIdFilter. The return
                        // value, which says whether anything was found, is ignored here.
                        this.progressiveList.removeConversation(conversationId = conversation.id)
                    }
                    !conversation.isInInbox && direction == ItemTouchHelper.LEFT -> { // Swipe left && conversation is archived -> unarchive
                        // Mirror of the archive branch: it sends addConversationToInbox and uses
                        // the unarchive listeners, and the row is again dropped at once.
                        ApiClient.addConversationToInbox(conversation, UnarchiveSuccessListener(conversation, this, direction, refreshTimeOnSwipe), UnarchiveErrorListener(conversation))
                        this.progressiveList.removeConversation(conversationId = conversation.id)
                    }
                }
            }
        }
    }

    /**
     * Inbox rows may only go RIGHT and archived rows only LEFT. Other holder types, or holders
     * without a conversation, get 0 and cannot be swiped.
     */
    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return when((viewHolder as? ConversationViewHolder)?.conversation?.isInInbox) {
            true -> ItemTouchHelper.RIGHT // ARCHIVE
            false -> ItemTouchHelper.LEFT // UNARCHIVE
            else -> 0
        }
    }

    /**
     * Draws the background before calling super.onChildDraw, which moves the row by dX. For an
     * archive swipe the rectangle runs from the row's left edge to x = dX. For an unarchive swipe
     * it runs from right + dX to the right edge. In both cases it widens as the drag grows.
     */
    override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if(viewHolder.adapterPosition != RecyclerView.NO_POSITION && viewHolder is ConversationViewHolder) {

            // This is the row's vertical center. Each icon spans iconHalfHeight above and below
            // it, so it is centered in the row.
            val midHeight = viewHolder.itemView.top + (viewHolder.itemView.bottom - viewHolder.itemView.top) / 2

            // A row dragged against its allowed direction, or with no conversation, gets no
            // background and no super.onChildDraw call.
            viewHolder.conversation?.isInInbox.let { isInbox ->
                when {
                    isInbox == true && dX > 0 -> { // Archive
                        canvas.drawRect(viewHolder.itemView.left.toFloat(), viewHolder.itemView.top.toFloat(), dX, viewHolder.itemView.bottom.toFloat(), archivePaint)
                        // The icon sits at fixed offsets from the row's left edge, whatever dX is.
                        val left = viewHolder.itemView.left + this.iconLeftOffset
                        this.archiveIcon.setBounds(left, midHeight - this.iconHalfHeight, viewHolder.itemView.left + this.iconRightOffset, midHeight + this.iconHalfHeight)
                        this.archiveIcon.draw(canvas)
                        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                    isInbox == false && dX < 0 -> { // Unarchive
                        canvas.drawRect(viewHolder.itemView.right + dX, viewHolder.itemView.top.toFloat(), viewHolder.itemView.right.toFloat(), viewHolder.itemView.bottom.toFloat(), unarchivePaint)
                        // Mirror of the archive icon, measured from the right edge. right -
                        // iconRightOffset is the icon's left side and right - iconLeftOffset is
                        // its right side.
                        val left = viewHolder.itemView.right - this.iconRightOffset
                        this.unarchiveIcon.setBounds(left, midHeight - this.iconHalfHeight, viewHolder.itemView.right - this.iconLeftOffset, midHeight + this.iconHalfHeight)
                        this.unarchiveIcon.draw(canvas)
                        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }
    }

    /**
     * Long-press drag is off and onMove rejects every move, so rows can be swiped but never
     * reordered.
     */
    override fun isLongPressDragEnabled(): Boolean = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    /**
     * Runs once the server accepts the archive request. It holds the conversation, the callback
     * (to reach the list and its RecyclerView) and the refresh time from the swipe.
     */
    private class ArchiveSuccessListener(private val conversation: Conversation,
                                         private val swipe: ConversationSwipeCallback,
                                         direction: Int,
                                         private val refreshTime: Long) : (ConversationsService.ConversationStatusSetResponse)->Unit {

        private fun onMarkedAsDone(e: ConversationsService.ConversationStatusSetResponse) {
            // A changed lastRefreshTime means the items were reloaded after the swipe, so no
            // snackbar is shown. It is also skipped when the RecyclerView's context is not a
            // MainActivity.
            if(this.refreshTime == this.swipe.progressiveList.lastRefreshTime) {
                (this.swipe.recyclerView.context as? MainActivity)?.let { activity ->
                    activity.showSnackbar(
                        view = this.swipe.recyclerView,
                        message = activity.getString(R.string.conversation_marked_as_done),
                        duration = 6000)?.apply {
                        // Undo always sends the reverse request. The lastDate change and scrollToPosition(0)
                        // happen only if no refresh came since the swipe, re-checked at click time
                        // because a refresh may land while the snackbar is shown.
                        setAction(R.string.undo, View.OnClickListener { v ->
                            ApiClient.addConversationToInbox(this@ArchiveSuccessListener.conversation, context = v.context)
                            if (this@ArchiveSuccessListener.refreshTime == this@ArchiveSuccessListener.swipe.progressiveList.lastRefreshTime) {
                                // The timestamp is taken from the archive response e, which the
                                // click listener keeps.
                                this@ArchiveSuccessListener.conversation.lastDate = e.timestamp
                                (this@ArchiveSuccessListener.swipe.recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPosition(0)
                            }
                        })
                        setActionTextColor(ContextCompat.getColor(this@ArchiveSuccessListener.swipe.recyclerView.context, R.color.malibu))
                        show()
                    }
                }
            }
        }

        override fun invoke(e: ConversationsService.ConversationStatusSetResponse) {
            this.onMarkedAsDone(e)
        }
    }

    /**
     * Any archive failure, including a null error, sends the reverse request, so the server puts
     * the conversation back in the inbox.
     */
    private class ArchiveErrorListener(private val conversation: Conversation) : (ErrorRx.Error?)->Unit {
        override fun invoke(e: ErrorRx.Error?) {
            // Only the server state is reverted here; the row that onSwiped removed is not
            // re-added by this listener.
            ApiClient.addConversationToInbox(conversation)
        }
    }

    /**
     * Mirror of ArchiveSuccessListener for moving a conversation back to the inbox. It shows a
     * different message, and its undo archives again.
     */
    private class UnarchiveSuccessListener(private val conversation: Conversation,
                                           private val swipe: ConversationSwipeCallback,
                                           direction: Int,
                                           private val refreshTime: Long) : (ConversationsService.ConversationStatusSetResponse)->Unit {

        private fun onMovedBackToInbox(e: ConversationsService.ConversationStatusSetResponse) {
            if(this.refreshTime == this.swipe.progressiveList.lastRefreshTime) {
                (this.swipe.recyclerView.context as? MainActivity)?.let { activity ->
                    activity.showSnackbar(
                        view = this.swipe.recyclerView,
                        message = activity.getString(R.string.conversation_moved_back_to_inbox),
                        duration = 6000)?.apply {
                        // Undo sends removeConversationFromInbox. The lastDate and scroll steps
                        // run under the same refresh-time check, made at click time.
                        setAction(R.string.undo, View.OnClickListener { v ->
                            ApiClient.removeConversationFromInbox(this@UnarchiveSuccessListener.conversation, context = v.context)
                            if (this@UnarchiveSuccessListener.refreshTime == this@UnarchiveSuccessListener.swipe.progressiveList.lastRefreshTime) {
                                this@UnarchiveSuccessListener.conversation.lastDate = e.timestamp
                                (this@UnarchiveSuccessListener.swipe.recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPosition(0)
                            }
                        })
                        setActionTextColor(ContextCompat.getColor(this@UnarchiveSuccessListener.swipe.recyclerView.context, R.color.malibu))
                        show()
                    }
                }
            }
        }

        override fun invoke(e: ConversationsService.ConversationStatusSetResponse) {
            this.onMovedBackToInbox(e)
        }
    }

    /**
     * Any unarchive failure sends removeConversationFromInbox, returning the conversation to the
     * archive on the server.
     */
    private class UnarchiveErrorListener(private val conversation: Conversation) : (ErrorRx.Error?)->Unit {
        override fun invoke(e: ErrorRx.Error?) {
            ApiClient.removeConversationFromInbox(conversation)
        }
    }
}

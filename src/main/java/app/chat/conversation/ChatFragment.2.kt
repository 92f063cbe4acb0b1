package app.chat.conversation

import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.ViewIds
import app.chat.viewholder.MessageAdapter
import io.norveno.app.R
import io.norveno.app.models.UserAccountAssigner
import io.norveno.app.models.UserInfos
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Server events reach this fragment through the callback objects below, each filtering by its own
 * id before changing the adapter.
 */
internal class ChatFragment  : Fragment() {

    /**
     * The callbacks reach the fragment only through this weak reference, so holding a callback
     * does not keep the fragment alive; each callback returns early once the fragment has been
     * collected.
     */
    private val reference: WeakReference<ChatFragment> = WeakReference(this)

    private class UserDataCallback(reference: WeakReference<ChatFragment>): Function6<Long, Boolean, String, Any?, UserInfos.Cast, JSONObject, Unit> {
        private val reference: WeakReference<ChatFragment> = UserDataCallback@reference
        override fun invoke(userId: Long, success: Boolean, attributeName: String, fieldValue: Any?, attributeCast: UserInfos.Cast, userData: JSONObject) {
            // Events for another user are dropped, as are all events while g0() is false.
            val chatFragment = reference.get() ?: return
            if (chatFragment.userId != userId) return
            if(chatFragment.g0().not()) return

            // The toolbar title is refreshed only when updateNameFromUserData returns non-null.
            chatFragment.user?.takeIf { it.updateNameFromUserData(userData) != null }?.let { user ->
                chatFragment.view?.findViewById<TextView?>(ViewIds.toolbar_user_name)?.text = user.name
            }

            // The application context is used, so the toast keeps no reference to the fragment's
            // activity.
            val appContext = chatFragment.context?.applicationContext
            // The toast is shown only for a successful update with a non-null value, after the
            // cast formats it.
            if (success && fieldValue != null && appContext != null) {
                Toast.makeText(appContext, appContext.getString(R.string.user_just_set_x_y, attributeName, attributeCast.toStringCasted(fieldValue)), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private val userDataCallback =  UserDataCallback(this.reference)

    private class SeenUpdateCallback(reference: WeakReference<ChatFragment>): Function3<Long, Long, Long, Unit> {
        private val reference: WeakReference<ChatFragment> = SeenUpdateCallback@reference
        override fun invoke(conversationMessageId: Long, userId: Long, seenDate: Long) {
            val chatFragment = reference.get() ?: return
            // Seen dates for other users are ignored.
            if (chatFragment.userId != userId) return
            chatFragment.adapter.updateSeenDate(conversationMessageId, seenDate)
        }
    }

    private val seenUpdateCallback = SeenUpdateCallback(this.reference)

    private class AccountUpdateCallback(reference: WeakReference<ChatFragment>): Function6<Long, Long, String?, Boolean, String?, Boolean, Unit> {
        private val reference: WeakReference<ChatFragment> = AccountUpdateCallback@reference
        override fun invoke(conversationId: Long, adminId: Long, adminEmail: String?, assigned: Boolean, adminName: String?, hasAvatar: Boolean) {
            val chatFragment = reference.get() ?: return
            // Account changes for other conversations are ignored.
            if (chatFragment.conversationId != conversationId) return
            chatFragment.adapter.updateAccount(adminId = adminId, assigned = assigned, adminName = adminName, hasAvatar = hasAvatar)
        }
    }

    private val accountUpdateCallback = AccountUpdateCallback(this.reference)

    private class AssignerUpdateCallback(reference: WeakReference<ChatFragment>): Function4<Long, Long, Boolean, String?, Unit> {
        private val reference: WeakReference<ChatFragment> = AssignerUpdateCallback@reference
        override fun invoke(conversationId: Long, adminId: Long, assigned: Boolean, adminName: String?) {
            val chatFragment = reference.get() ?: return
            if (chatFragment.conversationId != conversationId) return

            // The user row changes only when the event's admin id matches the current user's id.
            chatFragment.user?.let { user ->
                if(user.id == adminId) {
                    chatFragment.adapter.updateUser(adminId = adminId, assigned = assigned, adminName = adminName, userName = user.name)
                }
            }
        }
    }

    private val assignerUpdateCallback = AssignerUpdateCallback(this.reference)

    private class ConversationCloseCallback(reference: WeakReference<ChatFragment>): Function1<Long, Unit> {
        private val reference: WeakReference<ChatFragment> = ConversationCloseCallback@reference
        override fun invoke(conversationId: Long) {
            val chatFragment = reference.get() ?: return
            if (chatFragment.userId == conversationId) {
                chatFragment.onFinishIfNeeded()
            }
        }
    }

    private val conversationCloseCallback = ConversationCloseCallback(this.reference)

    private var user: UserAccountAssigner? = null
    /**
     * Zero until set, so callbacks carrying a real id do not match before then.
     */
    private var userId: Long = 0L
    private var adapter = MessageAdapter()
    private var conversationId: Long = 0L

}

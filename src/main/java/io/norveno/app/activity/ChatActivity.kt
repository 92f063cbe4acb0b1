/*
 * Opens a chat screen for an existing conversation or a new one with a user. If the caller is a
 * FragmentActivity and the navigator accepts the request, it is shown in place; otherwise this
 * activity is started with the conversation or user as a parcelable extra. onCreate reads that
 * extra, builds a ChatFragment from it and puts it in the chat container, or closes the activity
 * if no extra is usable. Permission results go to the media helper before the default handling.
 */
package io.norveno.app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import app.chat.conversation.ChatFragment
import app.navigation.ConversationNavigator
import io.norveno.app.R
import io.norveno.app.models.Conversation
import io.norveno.app.models.UserAccountAssigner
import io.norveno.app.utils.MediaLoaderUtils
import java.util.Locale

/**
 * The [ChatActivity] can be used to launch chats from Activities with
 * [launchChat] or [launchNewConversation].
 */
internal class ChatActivity : AppCompatActivity() {

    companion object ChatLauncher {
        /**
         * @param from The calling [Activity]
         * @param conversation The [Conversation] to be opened
         * @param instant Whether the opening has to be instant
         **/
        fun launchChat(from: Activity, conversation: Conversation, instant: Boolean) {
            // The second test runs only for a FragmentActivity because of short-circuiting; a
            // false result from the navigator falls back to a separate ChatActivity, as does any
            // other Activity type.
            if(from !is FragmentActivity || !ConversationNavigator.showConversation(from, conversation, instant)) {
                from.startActivity(
                        Intent(from, ChatActivity::class.java)
                                .putExtra(Conversation::class.java.name, conversation)
                )
            }
        }

        /**
         * @param from The calling [Activity]
         * @param newConversationToUser The user target of the new [Conversation] to be opened
         * @param instant Whether the opening has to be instant
         **/
        fun launchNewConversation(from: Activity, newConversationToUser: UserAccountAssigner, instant: Boolean) {
            // Same fallback rule as launchChat, but the extra is keyed by the UserAccountAssigner
            // class name, which onCreate reads only when no Conversation extra is present.
            if(from !is FragmentActivity || !ConversationNavigator.showUserConversation(from, newConversationToUser, instant) ) {
                from.startActivity(
                        Intent(from, ChatActivity::class.java)
                                .putExtra(UserAccountAssigner::class.java.name, newConversationToUser)
                )
            }
        }
    }

    /**
     * Passing a null title leaves the bar without a title; the up arrow uses the app's own white
     * back icon, and its press is handled in onOptionsItemSelected.
     */
    internal fun setupToolbar(supportToolbar: Toolbar) {
        setSupportActionBar(supportToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setTitle(null)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The Conversation extra wins over the UserAccountAssigner extra; the chain yields null,
        // and so finish(), only when the intent is null or neither extra is present. A successful
        // branch never reaches finish, because the let block ends with commit()'s Int result,
        // which is never null.
        intent?.run {
            (getParcelableExtra<Conversation>(Conversation::class.java.name)?.run {
                // Tag example: a conversation with id 42 gives
                // "app.navigation.ConversationNavigator: 42". Locale.UK fixes the number
                // formatting whatever the device locale.
                Pair(ChatFragment.newInstance(this,null)
                        , String.format(Locale.UK,"%s: %d", ConversationNavigator::class.java.name, this.id) )
            }
                    ?: getParcelableExtra<UserAccountAssigner>(UserAccountAssigner::class.java.name)?.run {
                        Pair(ChatFragment.newInstance(null, this)
                                , String.format(Locale.UK,"%s: newConv for user %d", ConversationNavigator::class.java.name, this.id))
                    }
                    )
        }?.let {(fragment, fragmentTag) ->
            setContentView(R.layout.activity_chat)
            // The layout is set only after a fragment exists, so an activity that is about to
            // finish never inflates its content.
            supportFragmentManager.beginTransaction().run {
                replace(R.id.fragment_chat, fragment, fragmentTag)
                commit()
            }
        } ?: finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The up arrow simply closes this activity rather than navigating to a parent.
            android.R.id.home -> { finish() ; return true }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            // The write check runs first; only when it returns false is the read check tried, and
            // only when both return false does the default handler see the result.
            MediaLoaderUtils.onWritePermissionResult(2001, this, requestCode, permissions, grantResults) ->
                Toast.makeText(this, R.string.attachments__permission_granted_start_again_the_download, Toast.LENGTH_LONG).show()

            MediaLoaderUtils.onReadPermissionResult(2000, this, requestCode, permissions, grantResults) ->
                Toast.makeText(this, R.string.attachments__permission_granted_start_again_the_upload, Toast.LENGTH_LONG).show()

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}

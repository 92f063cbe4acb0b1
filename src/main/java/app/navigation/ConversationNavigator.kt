/*
 * Opens chats and user-detail panes inside the tablet content container, and trims or clears the
 * fragment back stack. Every public method first checks ViewUtils.isTablet; when it is false, the
 * method returns false without touching fragments, so callers use the Boolean to decide whether to
 * navigate another way. The two show methods rely on popBackStackTo. In inspection mode they trim
 * the stack to one entry and reuse a ChatFragment found there; otherwise they clear the stack and
 * add a new chat. Chats and user details are added with addToBackStack, so back navigation pops
 * them, while the remove methods take fragments out without a back stack entry.
 */
package app.navigation

import androidx.fragment.app.FragmentActivity
import app.chat.conversation.ChatFragment
import app.userinfos.UserInfosFragment
import io.norveno.app.R
import io.norveno.app.models.Conversation
import io.norveno.app.models.UserAccountAssigner
import io.norveno.app.utils.ViewUtils

internal object ConversationNavigator {

    /**
     * Shows the chat of [conversation] in the tablet content pane of [activity]
     * @return True if chat is shown in tablet layout
     */
    fun showConversation(activity: FragmentActivity, conversation: Conversation, isInspection: Boolean): Boolean {
            return if (ViewUtils.isTablet) {
                if (isInspection) {
                    // popBackStackTo returns true only when exactly one entry is left. For
                    // example, a stack of 3 entries is popped twice and the remaining top fragment
                    // is checked. An empty stack gives false, so the code falls through to adding
                    // a new chat.
                    if (popBackStackTo(activity, 1)) {
                        //There is a chatfragment in backstack let's update it
                        val frgChat = activity.supportFragmentManager.findFragmentById(R.id.fragments_tabletcontent)
                        if(frgChat is ChatFragment) {
                            frgChat.setConversationAndUser(conversation = conversation)
                            return true
                        }
                    }
                    // Reached when the stack was empty or the remaining fragment is not a
                    // ChatFragment; the stack is cleared fully so the new chat becomes its only
                    // entry.
                    popBackStackTo(activity)
                }
                // Without inspection, the chat is added on top of whatever is already shown, and
                // each call adds one more back stack entry.
                activity.supportFragmentManager.beginTransaction()
                    .add(R.id.fragments_tabletcontent, ChatFragment.newInstance(conversation = conversation))
                    .addToBackStack(null)
                    .commit()

                true
            } else {
                false
            }
    }

    /**
     * Shows a new chat with [newConversationToUser] in the tablet content pane of [activity]
     * @return True if chat is shown in tablet layout
     */
    fun showUserConversation(activity: FragmentActivity, newConversationToUser: UserAccountAssigner, isInspection: Boolean): Boolean {
        return if (ViewUtils.isTablet) {
            if (isInspection) {
                // Same trimming and reuse as showConversation, but the reused chat is pointed at a
                // user instead of an existing conversation.
                if (popBackStackTo(activity, 1)) {
                    //There is a chatfragment in backstack let's update it
                    val frgChat = activity.supportFragmentManager.findFragmentById(R.id.fragments_tabletcontent)
                    if(frgChat is ChatFragment) {
                        frgChat.setConversationAndUser(user = newConversationToUser)
                        return true
                    }
                }
                popBackStackTo(activity)
            }
            activity.supportFragmentManager.beginTransaction()
                .add(R.id.fragments_tabletcontent, ChatFragment.newInstance(user = newConversationToUser))
                .addToBackStack(null)
                .commit()

            true
        } else {
            false
        }
    }

    /**
     * If the current Activity is in tablet mode, push UserInfosFragment for this assigner account
     * @return True if UserInfosFragment is pushed
     */
    fun pushUserInfos(from: androidx.fragment.app.Fragment, uaa: UserAccountAssigner): Boolean =
            if (ViewUtils.isTablet) {
                // With no fragment manager nothing is pushed, yet the method still returns true on
                // tablet.
                from.fragmentManager?.let {
                    // Only the enter animation is set; the exit and both pop animations are 0,
                    // meaning none.
                    it.beginTransaction()
                            .setCustomAnimations(R.anim.enter_from_right, 0, 0, 0)
                            .add(R.id.fragments_tabletcontent, UserInfosFragment.newInstance(uaa))
                            .addToBackStack(null)
                            .commit()
                }
                true
            } else {
                false
            }

    fun removeConversationFragment(fragment: ChatFragment): Boolean =
            if (ViewUtils.isTablet) {
                // The removal is committed without addToBackStack, so the back button cannot undo
                // it; with no fragment manager nothing is removed, but true is still returned.
                fragment.fragmentManager?.let {
                    it.beginTransaction()
                            .remove(fragment)
                            .commit()
                }
                true
            } else {
                false
            }

    fun removeUserInfosFragment(fragment: UserInfosFragment): Boolean =
            if (ViewUtils.isTablet) {
                fragment.fragmentManager?.let {
                    it.beginTransaction()
                            .remove(fragment)
                            .commit()
                }
                true
            } else {
                false
            }

    fun popBackStackTo(fa: FragmentActivity, entryCount: Int = 0): Boolean  =
        if (ViewUtils.isTablet) {
            val fm = fa.supportFragmentManager
            // popBackStackImmediate applies each pop synchronously, so backStackEntryCount drops
            // inside the loop; an asynchronous pop would leave the count unchanged and the loop
            // would not end.
            while (fm.backStackEntryCount > entryCount) {
                fm.popBackStackImmediate()
            }
            // True only when the stack ends at exactly entryCount: a stack that was already
            // shorter, e.g. 0 entries with entryCount 1, gives false.
            fm.backStackEntryCount == entryCount
        } else {
            false
        }

}

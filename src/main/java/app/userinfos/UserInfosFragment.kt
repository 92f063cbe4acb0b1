/*
 * Shows a user's detail screen: a toolbar menu with block, unblock and delete actions above a
 * swipe-locked pager of tabs for that user. The user comes from the fragment arguments set by
 * newInstance. onCreateView reads it, builds the pager and registers block and removal listeners,
 * which refresh the menu or close the screen when an event names the same user id. The blocked
 * flag decides which menu item is shown, so each block event goes through refreshMenu and back
 * into onCreateOptionsMenu. The listeners are dropped again in onDestroyView.
 */
package app.userinfos

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout

import io.norveno.app.R
import io.norveno.app.activity.UserInfosActivity
import io.norveno.app.http.ApiClient
import io.norveno.app.models.Session
import io.norveno.app.models.UserAccountAssigner
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.LockableViewPager
import io.norveno.app.utils.ViewUtils

import app.chat.LongBoolListeners
import app.chat.LongListeners
import app.navigation.ConversationNavigator

internal class UserInfosFragment : Fragment() {
    /**
     * Zero means no user was loaded, and menuListener then ignores every click.
     */
    private var userId: Long = 0L
    /**
     * Kept so the next replace or unregister call can be given the listener registered last.
     */
    private var blockListener: ((Long, Boolean) -> Unit)? = null
    private var deleteListener: ((Long) -> Unit)? = null
    /**
     * Chooses the menu item that onCreateOptionsMenu makes visible; only the block listener
     * updates it.
     */
    private var blocked = false

    companion object Factory {
        /**
         * The user is stored under EXTRA_USER, the same key onCreateView reads back.
         */
        fun newInstance(uaa: UserAccountAssigner): UserInfosFragment = UserInfosFragment().apply {
            this.arguments = Bundle().apply {
                this.putParcelable("EXTRA_USER", uaa)
            }
        }
    }

    private fun close() {
        // When the navigator reports that it did not remove this fragment, the whole hosting
        // activity is finished instead.
        if(!ConversationNavigator.removeUserInfosFragment(this)) {
            this.activity?.finish()
        }
    }

    private fun refreshMenu() {
        // On phones invalidateOptionsMenu is requested and the block yields true, so the elvis
        // branch is skipped; otherwise null falls through to rebuilding the toolbar menu directly.
        this.activity?.let { activity ->
            if(ViewUtils.phoneLayout) {
                activity.invalidateOptionsMenu()
                true
            } else {
                null
            } ?: // Menu Actions bar in tablets can't be refreshed like phones, instead if we want to modify the tools visibility or menu items we'll must re-inflate them
            this.view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.let { menu -> this.onCreateOptionsMenu(menu, activity.menuInflater) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // Builds the toolbar in the view rather than the given menu, so the view must already
        // exist; clearing first keeps repeated calls from stacking duplicate items.
        this.requireView().findViewById<Toolbar>(R.id.toolbar).menu.clear()
        this.requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.fragment_userinfos)
        // Only the item picked from blocked is made visible and wired here; the delete item also
        // gets the listener if the layout has it.
        this.requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(ActivityUtils.select(this.blocked, R.id.menu_action_userinfos_unblock, R.id.menu_action_userinfos_block)).apply {
            this.isVisible = true
            this.setOnMenuItemClickListener(menuListener)
        }
        this.requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_action_userinfos_deleteuser)?.setOnMenuItemClickListener(menuListener)
    }

    /**
     * Holds the fragment weakly; a click returns false when the fragment is gone, no user id is
     * set, or the item is unknown.
     */
    private val menuListener: MenuItem.OnMenuItemClickListener = ActivityUtils.weakReference(this).let {ref -> MenuItem.OnMenuItemClickListener { item:MenuItem ->
        ref.get()?.let { f ->
            f.userId.takeIf { it != 0L }?.let {uid ->
                when(item.itemId) {
                    R.id.menu_action_userinfos_block -> {
                        ApiClient.setUserBlocked(userId = uid, isBlocked = true)
                        true
                    }
                    R.id.menu_action_userinfos_unblock -> {
                        ApiClient.setUserBlocked(userId = uid, isBlocked = false)
                        true
                    }
                    R.id.menu_action_userinfos_deleteuser -> {
                        // Deletion runs only from the dialog's confirm button; the click still
                        // counts as handled when no activity is attached and no dialog appears.
                        f.activity?.let { dialogActivity ->
                            AlertDialog.Builder(dialogActivity)
                                    .setIcon(R.drawable.logo_norveno_blue)
                                    .setTitle(R.string.delete_user)
                                    .setMessage(R.string.delete_user_message_confirm)
                                    .setCancelable(true)
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.confirm_user_deletion) { _, _ ->
                                        ApiClient.deleteUser(uid)
                                    }.show()
                        }
                        true
                    }
                    else -> false
                }
            } ?: false
        } ?: false
    }}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState:Bundle?):View {
        this.setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_userinfos_viewpager, container, false).apply {
            this.setBackgroundColor(Color.WHITE)
        }

        // A missing user logs the session out and returns the bare layout without a pager or
        // listeners.
        val user = arguments?.getParcelable<UserAccountAssigner?>("EXTRA_USER")

        if (user != null) {
            this.userId = user.id
            // Listeners only hold a weak reference to the fragment and react to events about the shown user
            val weakSelf = ActivityUtils.weakReference(this)
            val onBlockChanged: (Long, Boolean) -> Unit = { uid, blocked ->
                weakSelf.get()?.takeIf { it.userId == uid }?.let {
                    it.blocked = blocked
                    it.refreshMenu()
                }
            }
            LongBoolListeners.replace(onBlockChanged, last = this.blockListener)
            this.blockListener = onBlockChanged
            val onUserRemoved: (Long) -> Unit = { uId -> weakSelf.get()?.takeIf { it.userId == uId }?.close() }
            LongListeners.replace(onUserRemoved, last = this.deleteListener)
            this.deleteListener = onUserRemoved
            // Tabs remain the only way to switch pages.
            view.findViewById<LockableViewPager>(R.id.viewpager).setSwipeLocked(true)
            UserInfosPagerAdapter.ViewPagerBinder.attach(view.context, this.childFragmentManager, view.findViewById<LockableViewPager>(R.id.viewpager), view.findViewById<TabLayout>(R.id.tablayout), user)
            (this.activity as? UserInfosActivity)?.takeIf { ViewUtils.phoneLayout }?.setupToolbar(view.findViewById<Toolbar>(R.id.toolbar))
            view.findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.user_details)
        } else {
            Session.logout(this.activity)
        }

        return view
    }

    override fun onDestroyView() {
        // The fields take whatever unregister returns, so a later onCreateView passes that value
        // as the last listener to replace.
        this.blockListener = LongBoolListeners.unregister(this.blockListener)
        this.deleteListener = LongListeners.unregister(this.deleteListener)
        super.onDestroyView()
    }
}

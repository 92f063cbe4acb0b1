/*
 * Supplies two pages for a user, details and conversations, and ties them to a TabLayout so that
 * reselecting a tab reloads the page behind it. getItem remembers each page's host by position
 * when it creates it. Only attach builds the adapter and wires it to the pager and tabs.
 */
package app.userinfos

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import app.conversationlist.ConversationListFragment
import app.userinfos.api.UserInfosHost
import app.userinfos.ui.UserInfosFragment as UserInfoDetailsFragment

import io.norveno.app.R
import io.norveno.app.models.UserAccountAssigner

import java.util.WeakHashMap

internal class UserInfosPagerAdapter private constructor(context: Context, fragmentManager: FragmentManager, private var user: UserAccountAssigner)
    : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), TabLayout.OnTabSelectedListener {

    /**
     * The order of titles matches getItem, with details at 0 and conversations at 1, and its size
     * is the page count.
     */
    private val titles = arrayOf(context.getString(R.string.info), context.getString(R.string.conversations))

    /**
     * Clamps any position to the two pages; for example, 5 becomes 1 and -1 becomes 0.
     */
    private fun Int.safePosition() : Int = this.coerceIn(0, 1)

    private val fragmentCache = WeakHashMap<Int, UserInfosHost>()

    /**
     * Reselecting a tab reloads that page's host. Nothing happens if the page has not been
     * created yet.
     */
    override fun onTabReselected(tab: TabLayout.Tab) {
        this.fragmentCache[tab.position.safePosition()]?.reload()
    }
    override fun onTabSelected(tab: TabLayout.Tab) {}
    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun getCount(): Int {
        return this.titles.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return this.titles[position.safePosition()]
    }

    /**
     * Positions outside 0..1 are clamped first, so p is always 0 or 1, and the host is cached
     * before its fragment is returned.
     */
    override fun getItem(position: Int): Fragment {
        val p = position.safePosition()
        return when {
            p == 0 -> UserInfoDetailsFragment.newInstance(this.user).also {
                this.fragmentCache[p] = it
            }
            p == 1 -> ConversationListFragment.newInstance(this.user).also {
                this.fragmentCache[p] = it
            }
            else -> ConversationListFragment.newInstance(this.user).also {
                this.fragmentCache[1] = it
            }
        }.getFragment()
    }

    internal companion object ViewPagerBinder {
        fun attach(context: Context, supportFragmentManager: FragmentManager, viewPager: ViewPager, tabLayout: TabLayout, user: UserAccountAssigner) {
            UserInfosPagerAdapter(context, supportFragmentManager, user).let { pager ->
                viewPager.adapter = pager
                tabLayout.addOnTabSelectedListener(pager)
                // The adapter is set before setupWithViewPager, so the tabs are created from its
                // two page titles.
                tabLayout.setupWithViewPager(viewPager)
            }
        }
    }

}

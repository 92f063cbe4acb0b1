/*
 * Turns each onboarding page into a fragment on demand for a ViewPager, and with this behavior
 * flag only the visible page's fragment is resumed.
 */
package app.resources2.ui.onboarding

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

internal class OnboarderPagerAdapter (private val pages: List<OnboarderPage>, fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): OnboarderPageFragment = OnboarderPageFragment.newInstance(pages[position])

    override fun getCount(): Int = this.pages.size

}

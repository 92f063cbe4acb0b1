package app.resources2.ui.onboarding

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

// behavior 1: only the current page's fragment is resumed
internal class OnboarderPagerAdapter (private val pages: List<OnboarderPage>, fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager, 1) {

    /**
     * A new fragment is built for each requested position from the page at that index.
     */
    override fun getItem(position: Int): OnboarderPageFragment = OnboarderPageFragment.newInstance(pages[position])

    override fun getCount(): Int = this.pages.size

}

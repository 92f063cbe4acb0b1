package app.resources2.ui.onboarding

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.s

// behavior 1: only the current page's fragment is resumed
internal class OnboarderPagerAdapter (private val pages: List<OnboarderPage>, fragmentManager: FragmentManager) : s(fragmentManager, 1) {

    /**
     * A new fragment is built for each requested position from the page at that index.
     */
    override fun s(position: Int): OnboarderPageFragment = OnboarderPageFragment.newInstance(pages[position])

    override fun f(): Int = this.pages.size

}

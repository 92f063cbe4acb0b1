/*
 * Base screen for a paged onboarding flow, where the subclass supplies pages and colors and
 * decides what finishing does. onCreate must run first, because it looks up the pager, indicator
 * and three buttons. setPages then builds the adapter, attaches it and sizes the indicator. Page
 * changes reach onPageSelected, which moves the indicator and swaps skip and next for finish on
 * the last page, while onClick routes the three buttons.
 */
package app.resources2.ui.onboarding

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import io.norveno.app.R
import io.norveno.app.onboarding.views.CircleIndicatorView

internal abstract class OnboarderActivity : AppCompatActivity(), View.OnClickListener, ViewPager.OnPageChangeListener {

    private var pagerAdapter : OnboarderPagerAdapter? = null
    private var indicatorView : CircleIndicatorView? = null
    private var pager : ViewPager? = null
    private var nextButton : Button? = null
    private var skipButton : Button? = null
    private var finishButton : Button? = null

    private fun hideActionBar() {
        this.supportActionBar?.hide()
    }

    private fun enterFullscreen() {
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    protected open fun skipOnboarding() {
        // Passing count, one past the last index, relies on ViewPager clamping to the last page.
        // With no adapter it goes to page 0.
        this.pager?.currentItem = this.pagerAdapter?.count ?: 0
    }

    abstract fun onFinish()

    fun setActiveIndicatorColor(color: Int) {
        this.indicatorView?.setActiveIndicatorColor(color)
    }

    fun setBackgroundColor(color : Int) {
        this.pager?.setBackgroundColor(color)
    }

    fun setInactiveIndicatorColor(color: Int) {
        this.indicatorView?.setInactiveIndicatorColor(color)
    }

    fun setPages(pages: List<OnboarderPage>) {
        val pagerAdapter = OnboarderPagerAdapter(pages, this.supportFragmentManager)
        this.pagerAdapter = pagerAdapter
        // If this is called before onCreate, pager is still null, so the adapter is kept but never
        // attached.
        this.pager?.adapter = pagerAdapter
        this.indicatorView?.setPageIndicators(pages.size)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        // setPages must have run first, since pagerAdapter is read with !!. With 4 pages lastPage
        // is 3, so only position 3 shows the finish button.
        val lastPage = this.pagerAdapter!!.count - 1

        this.indicatorView?.setCurrentPage(position)

        this.skipButton?.visibility = if(position == lastPage) View.GONE else View.VISIBLE
        this.nextButton?.visibility = if(position == lastPage) View.GONE else View.VISIBLE
        this.finishButton?.visibility = if(position == lastPage) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.btn_finish -> this.onFinish()
            R.id.btn_next -> this.pager?.let { it.currentItem = it.currentItem + 1 }
            R.id.btn_skip -> this.skipOnboarding()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_onboarder)

        // These layout flags let content draw under the status bar without hiding the bar itself.
        this.enterFullscreen()
        this.hideActionBar()

        this.indicatorView = this.findViewById(R.id.circle_indicator_view)

        this.nextButton = this.findViewById(R.id.btn_next)

        this.skipButton = this.findViewById(R.id.btn_skip)

        this.finishButton = this.findViewById(R.id.btn_finish)

        // The activity registers itself as page listener here, which is how onPageSelected gets
        // called.
        this.pager = (this.findViewById(R.id.vp_onboarder_pager) as  ViewPager).apply { this.addOnPageChangeListener(this@OnboarderActivity) }

        this.nextButton?.setOnClickListener(this)
        this.skipButton?.setOnClickListener(this)
        this.finishButton?.setOnClickListener(this)
    }
}

/*
 * Provides the full-screen error fragments. The base class inflates the subclass layout and links
 * any toolbar to the main drawer. ErrorFragment fills the title, message and button from the
 * AppErrorType in its arguments once the view exists. checkErrorFragments can call setToolbarTitle
 * again later to refresh those texts in place.
 */
package app.errors

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import io.norveno.app.R.id as ViewIds
import io.norveno.app.R
import io.norveno.app.activity.MainActivity

/**
 * Base of the full-screen error fragments. When the layout has a toolbar and the host is the
 * main activity, the toolbar is hooked to the main drawer.
 */
sealed class BaseErrorFragment : Fragment() {

    private var viewCache: HashMap<Any?, Any?>? = null

    abstract fun getLayoutId(): Int

    private var drawerToggle : ActionBarDrawerToggle? = null

    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(this.getLayoutId(), container, false)

        // Only a view with id toolbar that really is a Toolbar, inside a MainActivity that has the
        // drawer layout, gets a toggle; otherwise drawerToggle stays null.
        contentView?.findViewById<View>(R.id.toolbar)?.apply {
            (this@BaseErrorFragment.activity as? MainActivity)?.let { activity ->
                activity.findViewById<DrawerLayout>(ViewIds.activity_main_drawer_layout)?.let { mainActivityDrawerLayout ->
                    drawerToggle = ActionBarDrawerToggle(activity, mainActivityDrawerLayout,
                            this as? Toolbar ?: return@let, R.string.navigation_drawer_open, R.string.navigation_drawer_close
                    ).apply {
                        // syncState makes the toggle icon match whether the drawer is open right
                        // now.
                        mainActivityDrawerLayout.addDrawerListener(this)
                        this.syncState()
                    }
                }
            }
        }
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing type argument, or one of the wrong type, falls back to BANNED.
        this.setToolbarTitle((this.arguments?.getString("app_name")), (this.arguments?.getSerializable("errorFragmentType")) as? AppErrorType ?: AppErrorType.BANNED)
    }

    // Detaches the drawer toggle from the main activity's drawer, then clears the view cache.
    @CallSuper
    override fun onDestroyView() {
        // The field is cleared before detaching, so a second call finds it null and removes
        // nothing.
        val toggle = this.drawerToggle
        this.drawerToggle = null
        val activity = this.activity
        if(toggle != null && activity is MainActivity) {
            activity.findViewById<DrawerLayout>(ViewIds.activity_main_drawer_layout).removeDrawerListener(toggle)
        }
        super.onDestroyView()
        this.clearViewCache()
    }

    open fun clearViewCache() {
        this.viewCache?.clear()
    }

    /**
     * The base only sets the toolbar title to the app name; errorType is used only by overrides.
     */
    open fun setToolbarTitle(appName: String?, errorType: AppErrorType) {
        (this.view?.findViewById<View>(R.id.toolbar) as? Toolbar)?.setTitle(appName)
    }

    class ErrorFragment : BaseErrorFragment() {
        override fun getLayoutId(): Int = R.layout.fragment_error

        /**
         * This runs again on every refresh from checkErrorFragments, so each view is set afresh
         * from errorType.
         */
        override fun setToolbarTitle(appName: String?, errorType: AppErrorType) {
            super.setToolbarTitle(appName, errorType)

            this.view?.findViewById<TextView>(R.id.title)?.apply {
                this.setCompoundDrawablesRelativeWithIntrinsicBounds(0, errorType.getIconRes(), 0, 0)
                this.setText(errorType.getTitleRes())
            }
            this.view?.findViewById<TextView>(R.id.text)?.apply {
                // For example, INSOLVENT with app name X formats the with-app-name string using X,
                // while BANNED has an id of 0 and always uses messageRes.
                if(errorType.getMessageWithAppNameRes() != 0 && appName != null) {
                    this.setText(this.resources.getString(errorType.getMessageWithAppNameRes(), appName))
                } else {
                    this.setText(errorType.getMessageRes())
                }
            }
            this.view?.findViewById<Button>(R.id.button)?.apply {
                // Once the button is hidden, this method never makes it visible again.
                if(errorType.getButtonTextRes() != 0) {
                    this.setText(errorType.getButtonTextRes())
                    this.setOnClickListener(ErrorClickListener(errorType.getButtonAction()))
                } else {
                    this.visibility = View.GONE
                }
            }
        }
        private var errorViewCache: HashMap<Any?, Any?>? = null
        override fun clearViewCache() {
            this.errorViewCache?.clear()
        }

        override fun onDestroyView() {
            super.onDestroyView()
            this.clearViewCache()
        }
    }
}

/*
 * Hosts the main screen: a navigation drawer whose menu leads to the conversations and people
 * sections, settings, support chat, logout, and a list of the session's other apps. The two
 * section fragments are cached behind weak references and shown by replacing a single content
 * container, so a section is swapped in only when it is not already added. Each incoming intent
 * may carry a conversation deep link, which is stored; if the link names an app, the activity
 * switches to that app instead of opening the link directly. One progress dialog and one snackbar
 * are tracked as fields, so a new one replaces or reuses the last.
 */
package io.norveno.app.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import app.resources2.SupportChat
import io.norveno.app.R.id as ViewIds
import app.conversation.list.ConversationsFragment
import app.errors.checkErrorFragments
import app.ui.usersearch.UserSearchFragment
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import io.norveno.app.R
import io.norveno.app.models.App
import io.norveno.app.models.DeepLink
import io.norveno.app.models.Session
import io.norveno.app.utils.MediaLoaderUtils
import io.norveno.app.utils.ViewUtils
import io.norveno.app.utils.pickVisibility
import io.norveno.app.utils.prepareWindow
import io.norveno.app.utils.weakReference
import java.lang.ref.WeakReference

internal class MainActivity : AppCompatActivity() {
    internal companion object {
        @JvmStatic
        internal fun start(callingActivity: Activity) {
            callingActivity.startActivity(Intent(callingActivity, MainActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            callingActivity.finish()
        }

    }

    /**
     * Tracked so the dismiss helpers can close the current instance before another is made; at
     * most one snackbar and one dialog are held.
     */
    private var snackbar: Snackbar? = null
    private var dialog: Dialog? = null

    /**
     * The last conversation link read from an intent, exposed through getDeepLinkConversation;
     * every handled intent overwrites it, with null when the intent carries no such link.
     */
    private var deepLinkConversation: DeepLink.DeepLinkConversation? = null

    /**
     * Weak references let a fragment be collected once nothing else holds it; the getOrCreate
     * helpers then build a new one.
     */
    private var conversationsFragment: WeakReference<ConversationsFragment>? = null
    private var searchFragment: WeakReference<UserSearchFragment>? = null

    /**
     * Toggles the drawer between its normal items and the other-apps group, using the header
     * button's selected state as the current mode. requestClose acts only when the list is open
     * and requestOpen only when it is closed, so passing both toggles and the defaults change
     * nothing. Opening is refused unless the session has more than one app: with a single app the
     * button stays unselected and the menu is untouched.
     */
    internal fun updateAppsMenu(requestClose: Boolean = false, requestOpen: Boolean = false) {
        val btnShowApps = this.findViewById<ImageView>(ViewIds.btn_show_apps)!!
        val navView = this.findViewById<NavigationView>(ViewIds.activity_main_nav_view)!!
        val menu = navView.menu
        when {
            btnShowApps.isSelected && requestClose -> {
                btnShowApps.isSelected = false
                // A rotation of 0 or 180 degrees turns the button's image to show whether the list
                // is open.
                btnShowApps.rotation = 0f
                menu.setGroupVisible(R.id.nav_group_other_apps, false)

                menu.findItem(R.id.nav_item_conversations).isVisible = true
                menu.findItem(R.id.nav_item_people).isVisible = true
                menu.setGroupVisible(R.id.nav_group_tools, true)
            }
            !btnShowApps.isSelected && requestOpen ->
                if (Session.apps?.let { it.size > 1 } == true) {
                    btnShowApps.isSelected = true
                    btnShowApps.rotation = 180f

                    menu.findItem(R.id.nav_item_conversations).isVisible = false
                    menu.findItem(R.id.nav_item_people).isVisible = false
                    menu.setGroupVisible(R.id.nav_group_tools, false)
                    menu.setGroupVisible(R.id.nav_group_other_apps, true)
                }
        }
    }

    /**
     * Refreshes the other-apps list so intId is marked selected, then asks the current session to
     * change app. When the app list is null only the menu refresh is skipped; when no session is
     * current nothing happens.
     */
    private fun switchApp(intId: Int) {
        Session.current?.let { current ->
            Session.apps?.let { apps ->
                this.updateOtherAppsMenu(apps = apps, selectedIntId = intId)
            }
            current.changeApp(activity = this, appId = intId)
        }
    }

    /**
     * Group and title ids are ignored. Any id not listed here is taken as an app id, because
     * updateOtherAppsMenu adds each app item under its toIntId. After any selection the drawer is
     * closed, and returning true marks the item as selected.
     */
    private val onNavigationItemSelectedListener = NavigationView.OnNavigationItemSelectedListener { menuItem ->
        when (menuItem.itemId) {
            R.id.nav_group_other_apps -> Unit
            R.id.nav_group_tools -> Unit
            R.id.nav_item_title_other_applications -> Unit

            R.id.nav_item_norveno -> { SupportChat.open(activity = this@MainActivity) }
            R.id.nav_item_logout -> {
                Toast.makeText(applicationContext, R.string.logged_out, Toast.LENGTH_SHORT).show();
                Session.logout(activity = this@MainActivity)
            }

            R.id.nav_item_conversations -> this.checkErrorFragments(onSuccess = OpenConversationsAction)
            R.id.nav_item_people -> this.checkErrorFragments(onSuccess = OpenPeopleAction)
            R.id.nav_item_settings -> SettingsActivity.start(from = this)
            else -> this.switchApp(intId = menuItem.itemId)
        }
        this.findViewById<DrawerLayout>(ViewIds.activity_main_drawer_layout)!!.closeDrawer(Gravity.START)
        true
    }
    /**
     * Returns the cached fragment if it is still alive; otherwise creates one and caches a weak
     * reference to it, so the caller's reference is the only strong one until the fragment is
     * added.
     */
    private fun getOrCreateConversationsFragment(): ConversationsFragment =
        this@MainActivity.getConversationsFragment() ?: this.run {
            ConversationsFragment().also {
                this@MainActivity.conversationsFragment = it.weakReference()
            }
        }

    /**
     * Returns null when no fragment was created yet or it has been collected, which is why callers
     * use safe calls.
     */
    internal fun getConversationsFragment() = this.conversationsFragment?.get()

    private fun getOrCreateSearchFragment(): UserSearchFragment =
            this@MainActivity.getSearchFragment() ?: this.run {
                UserSearchFragment().also {
                    this@MainActivity.searchFragment = it.weakReference()
                }
            }
    private fun getSearchFragment(): UserSearchFragment? = this.searchFragment?.get()

    /**
     * Intents that arrive while the activity exists go through the same handling as the launch
     * intent in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // consume = true is passed when reading the link from the intent. Assigning the field even
        // when the result is null clears a link left by an earlier intent.
        this.deepLinkConversation = DeepLink.fromIntent(intent, consume = true) as? DeepLink.DeepLinkConversation
        val deepLink = this.deepLinkConversation
        if (deepLink != null) {
            // A link without an app id opens in the current app. A link with an app id has that id
            // mapped into the menu id space by appId2mapId, and the activity switches to that app.
            when (val deepLinkAppId = deepLink.consumeAppid()) {
                null -> {
                    val apps = Session.apps
                    val currentApp = Session.currentApp
                    if (apps != null && currentApp != null) {
                        // Marks the current app as selected again, so the list and header match
                        // the session.
                        this.updateOtherAppsMenu(apps = apps, selectedIntId = currentApp.toIntId())
                    }
                    this.getConversationsFragment()?.openDeepLinkConversation(ReloadConversationsAction)
                }
                else -> this.switchApp(intId = App.appId2mapId(deepLinkAppId))
            }
        } else {
            // Without a conversation link, the app list is refreshed and the conversations are
            // reloaded.
            val apps = Session.apps
            val currentApp = Session.currentApp
            if (apps != null && currentApp != null) {
                this.updateOtherAppsMenu(apps = apps, selectedIntId = currentApp.toIntId())
            }
            this.getConversationsFragment()?.reloadConversations()
        }
    }

    private fun updateOtherAppsMenu(apps: Array<App>, selectedIntId: Int) {
        val navView = findViewById<NavigationView>(ViewIds.activity_main_nav_view)!!
        navView.menu.findItem(R.id.nav_item_title_other_applications).subMenu?.apply {
            apps.forEach { app ->
                this.removeItem(app.toIntId())
                if (app.toIntId() == selectedIntId) {
                    val headerView = navView.getHeaderView(0)
                    val appNameView = headerView.findViewById<TextView>(ViewIds.app_name)!!
                    appNameView.text = "@${app.name}"
                } else {
                    this.add(0, app.toIntId(), 0, app.name).setIcon(R.drawable.logo_norveno_black_32dp)
                }
            }
            val headerView = navView.getHeaderView(0)
            val btnShowApps = headerView.findViewById<ImageView>(ViewIds.btn_show_apps)!!
            btnShowApps.visibility = (apps.size > 1).pickVisibility(View.VISIBLE, View.GONE)
        }
    }

    /**
     * Replaces the fragment in the content container and returns true, or returns false with no
     * transaction when the fragment is already added. onBackPressed relies on this result to
     * decide whether the back press was used.
     */
    private fun showFragment(fragment: Fragment, tag: String): Boolean =
            if (!fragment.isAdded) {
                val transaction = this.supportFragmentManager.beginTransaction()
                transaction.replace(R.id.activity_main_content__section, fragment, tag)
                transaction.commit()
                true
            } else false

    internal fun showConversations() =
            this.showFragment(fragment = this.getOrCreateConversationsFragment(), tag = "ConversationsFragment")

    internal fun showUserSearch() =
            this.showFragment(fragment = this.getOrCreateSearchFragment(), tag = "UserSearchSectionFragment")

    /**
     * Any exception from dismiss is swallowed and the field is cleared regardless, so the next
     * showProgressDialog builds a new dialog.
     */
    fun dismissDialog() {
        try {
            this.dialog?.dismiss()
        } catch (exc: Exception) {
        } finally {
            this.dialog = null
        }
    }

    fun getDeepLinkConversation() = this.deepLinkConversation

    fun dismissSnackbar() {
        try {
            this.snackbar?.dismiss()
        } catch (exc: Exception) {
        } finally {
            this.snackbar = null
        }
    }

    /**
     * Dismisses the previous snackbar first, so only one is tracked. The new one is created but
     * not shown, so the caller must call show. Returns null if make throws, for example when the
     * view has no suitable parent.
     */
    fun showSnackbar(view: View, message: String, duration: Int) : Snackbar? {
        this.dismissSnackbar()
        return try {
            Snackbar.make(view, message, duration).also {
                snackbar = it
            }
        } catch (exc: Exception) {
            null
        }
    }

    /**
     * Resets the screen for a newly selected app: closes the progress dialog, checks errors for
     * newApp, closes any open conversation detail and shows the conversations section.
     */
    fun switchToApp(newApp: App) {
        this.dismissDialog()
        this.checkErrorFragments(app = newApp)
        this.getConversationsFragment()?.closeDetail()
        this.showConversations()
        // A deep link that named an app (handleIntent) opens its conversation once in that app.
        this.getConversationsFragment()?.openDeepLinkConversation(ReloadConversationsAction)
    }

    fun checkConversationsItem() {
        val navView = this.findViewById<NavigationView>(ViewIds.activity_main_nav_view)!!
        val item = navView.menu.findItem(R.id.nav_item_conversations)
        item.setChecked(true)
    }

    /**
     * Reuses the tracked dialog or builds one whose change-app layout fills the window, then sets
     * its description and shows it if it is hidden. Exceptions from show are swallowed; the dialog
     * stays tracked until dismissDialog.
     */
    fun showProgressDialog(description: String) {
        (this.dialog ?: run {
            Dialog(this, R.style.ChangeAppDialogStyle).also { dialog ->
                this@MainActivity.dialog = dialog
                dialog.addContentView(View.inflate(this, R.layout.dialog_changeapp, null), ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))

                dialog.window?.prepareWindow()
            }
        }).apply {
            this.findViewById<TextView>(R.id.dialog_changeapp_progress_description)?.text = description
            try {
                if (!this.isShowing) {
                    this.show()
                }
            } catch (exc : Exception) { }
        }
    }

    override fun onBackPressed() {
        when {
            // An open drawer takes the back press and closes, and the sections are left as they
            // are.
            this@MainActivity.findViewById<DrawerLayout>(ViewIds.activity_main_drawer_layout)?.isDrawerOpen(Gravity.START) == true -> this.findViewById<DrawerLayout>(ViewIds.activity_main_drawer_layout)!!.closeDrawer(Gravity.START)
            else -> if (!this.showConversations() // Switching back to the conversations tab consumes the back press
                    && this.getConversationsFragment()?.closeDetailIfOpen() != true) { // Otherwise an open detail is closed before leaving
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val account = Session.currentAccount
        val apps = Session.apps
        val app = Session.currentApp
        // The screen cannot be built without an account, an app list and a current app, so the
        // session is logged out and setup stops before any layout is set.
        if (account == null || apps == null || app == null) {
            Session.logout(this)
            return
        }

        this.setContentView(R.layout.activity_main)

        // Tablets are held in landscape, following the sensor; other devices keep the default
        // orientation.
        this.setRequestedOrientation(if (ViewUtils.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        })
        window.decorView.setBackgroundColor(Color.WHITE)

        this.findViewById<NavigationView>(ViewIds.activity_main_nav_view)!!.setNavigationItemSelectedListener(this.onNavigationItemSelectedListener)

        val headerRoot = this.findViewById<NavigationView>(ViewIds.activity_main_nav_view)!!.getHeaderView(0)
        val icon = headerRoot.findViewById<ImageView>(ViewIds.icon)!!
        account.loadImageIn(icon, this.resources.getDimension(R.dimen.drawer_header_icon_size).toInt())

        val name = headerRoot.findViewById<TextView>(ViewIds.name)!!
        name.text = account.name

        val appNameView = headerRoot.findViewById<TextView>(ViewIds.app_name)!!
        appNameView.text = "@${app.name}"

        val btnShowApps = headerRoot.findViewById<ImageView>(ViewIds.btn_show_apps)!!
        // Follows the same rule as updateOtherAppsMenu: the button is shown only when there is
        // more than one app.
        btnShowApps.visibility = (apps.size > 1).pickVisibility(View.VISIBLE, View.GONE)

        // The whole row, not just the arrow, toggles the app list.
        headerRoot.findViewById<LinearLayout>(ViewIds.show_apps_layout)!!.setOnClickListener(AppsButtonClickListener)
        this.findViewById<DrawerLayout>(ViewIds.activity_main_drawer_layout)!!.addDrawerListener(DrawerClosedListener())

        // The conversations fragment is created here, before handleIntent, so a deep link in the
        // launch intent can reach it through getConversationsFragment.
        this.showConversations()

        this.handleIntent(intent = this.getIntent())
        this.checkErrorFragments(app = app)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The media loader helpers are asked in turn whether the result belongs to them. When the
        // write helper returns true, a toast asks the user to start the download again; when the
        // read helper does, the upload. Any other result goes to the superclass.
        if (MediaLoaderUtils.onWritePermissionResult(2001, this, requestCode, permissions, grantResults)) {
            Toast.makeText(this, R.string.attachments__permission_granted_start_again_the_download, Toast.LENGTH_LONG).show()
        } else if (MediaLoaderUtils.onReadPermissionResult(2000, this, requestCode, permissions, grantResults)) {
            Toast.makeText(this, R.string.attachments__permission_granted_start_again_the_upload, Toast.LENGTH_LONG).show()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}

/*
 * Returns the drawer to its normal menu whenever the drawer closes, by asking MainActivity only to
 * close the app list.
 */
package io.norveno.app.activity

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import io.norveno.app.utils.findActivity

internal class DrawerClosedListener : DrawerLayout.DrawerListener {
    override fun onDrawerClosed(drawerView: View) {
        (drawerView.findActivity() as? MainActivity)?.updateAppsMenu(requestClose = true, requestOpen = false)
    }
    /**
     * The other drawer events need no reaction, so their handlers are empty.
     */
    override fun onDrawerStateChanged(newState: Int) { }
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
    override fun onDrawerOpened(drawerView: View) {}
}

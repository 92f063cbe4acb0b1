/*
 * Toggles the drawer's app list when the header row is tapped, by asking MainActivity to close or
 * open it.
 */
package io.norveno.app.activity

import android.view.View
import io.norveno.app.utils.findActivity

internal object AppsButtonClickListener : View.OnClickListener{
    override fun onClick(view: View) {
        (view.findActivity() as? MainActivity)?.updateAppsMenu(requestClose = true, requestOpen = true)
    }
}

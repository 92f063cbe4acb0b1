/*
 * Shows a screen for an account that has no apps, with a button that opens a registration page in
 * a browser and a toolbar menu that offers logout. start passes the page from Urls.noApps as the
 * "url" extra; when urls or that value is null, the button falls back to a fixed page.
 */
package io.norveno.app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import io.norveno.app.R
import io.norveno.app.models.Session
import io.norveno.app.models.Urls
import io.norveno.app.utils.ViewUtils

class NoAppsActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        fun start(activity: Activity, urls: Urls?) {
            // A null urls or noApps value still puts the "url" key, but getStringExtra then
            // returns null and the fallback is used.
            activity.startActivity(Intent(activity, NoAppsActivity::class.java).putExtra("url", urls?.noApps))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_noapps)
        findViewById<View>(R.id.button)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ViewUtils.openUrl(this@NoAppsActivity, intent.getStringExtra("url") ?: "https://app.service.example/registration/newapp/")
            }
        })

        // The toolbar sits inside the app bar layout and becomes the action bar, which hosts the
        // logout menu.
        val toolbar = findViewById<AppBarLayout>(R.id.appbarlayout)!!.findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_noappsactivity, menu)
        return true
    }

    /**
     * Logout shows a toast, then hands off to Session.logout and reports the item as handled; all
     * other items get the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.menu_noapp_logout -> {
                Toast.makeText(applicationContext, R.string.logged_out, Toast.LENGTH_SHORT).show()
                Session.logout(activity = this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

}

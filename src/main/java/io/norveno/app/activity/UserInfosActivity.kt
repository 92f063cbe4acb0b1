/*
 * Shows the details of one user through a UserInfosFragment. The start helper first asks
 * ConversationNavigator to show the details in place. Only when that returns false does it launch
 * this activity, passing the user as a parcelable extra keyed by the class name. onCreate reads
 * that extra back, finishes at once if it is missing, and otherwise places the fragment for that
 * user.
 */
package io.norveno.app.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.navigation.ConversationNavigator
import app.userinfos.UserInfosFragment
import io.norveno.app.R
import io.norveno.app.models.UserAccountAssigner
import java.util.Locale

class UserInfosActivity : AppCompatActivity() {

    companion object {
        fun start(from: Fragment, user: UserAccountAssigner) {
            if(ConversationNavigator.pushUserInfos(from, user).not()) {
                // If context is null, nothing is started.
                from.context?.also { context ->
                    from.startActivity(
                            Intent(context, UserInfosActivity::class.java)
                                    .putExtra(UserAccountAssigner::class.java.name, user)
                    )
                }
            }
        }
    }

    /**
     * Makes the given toolbar the action bar, with the back-arrow drawable and no title; its home
     * button is handled in onOptionsItemSelected.
     */
    fun setupToolbar(toolbar: Toolbar)  {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setTitle(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.decorView.setBackgroundColor(Color.WHITE)
        // The extra key must match the one used in start, since both use UserAccountAssigner's
        // class name.
        val user: UserAccountAssigner? = this.intent?.getParcelableExtra(UserAccountAssigner::class.java.name)
        if(user == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_userinfos)

        // The tag joins the class name and user id, for example "app.userinfos.UserInfosFragment:
        // 42". Locale.UK keeps the id in plain digits whatever the device locale.
        this.supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.fragment_userinfos,
                UserInfosFragment.Factory.newInstance(user),
                "%s: %d".format(Locale.UK, UserInfosFragment::class.java.name, user.id)
            )
            .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when(item.itemId) {
            android.R.id.home -> {
                // Home only closes this screen; nothing needs saving here, unlike in
                // SettingsActivity.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
}

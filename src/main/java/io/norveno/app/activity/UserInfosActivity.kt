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
            // The navigator gets the first chance to show the user; an activity is started only
            // when it returns false.
            if(ConversationNavigator.instance.pushUserInfos(from, user).not()) {
                // If y() is null, nothing is started.
                from.y()?.also { context ->
                    from.startActivity(
                            Intent(context, UserInfosActivity::class.java)
                                    .putExtra(UserAccountAssigner::class.java.name, user)
                    )
                }
            }
        }
    }

    fun setupToolbar(toolbar: Toolbar)  {
        setSupportActionBar(toolbar)
        supportActionBar?.v(true)
        supportActionBar?.x(R.drawable.ic_arrow_back_white_24dp)
        supportActionBar?.z(true)
        supportActionBar?.B(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.decorView.setBackgroundColor(Color.WHITE)
        // The extra key must match the one used in start(). Without a user the activity finishes
        // before any layout is set.
        val user: UserAccountAssigner? = this.intent?.getParcelableExtra(UserAccountAssigner::class.java.name)
        if(user == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_userinfos)

        this.supportFragmentManager
            .i()
            .p(
                R.id.fragment_userinfos,
                UserInfosFragment.factory.newInstance(user),
                "%s: %d".format(Locale.UK, UserInfosFragment::class.java.name, user.id)
            )
            .i()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when(item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
}

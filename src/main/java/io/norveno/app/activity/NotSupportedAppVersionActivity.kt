/*
 * Shows a screen saying this app version is not supported. The launching intent carries an
 * optional reason text, and a button hands the hosting activity to ViewUtils.openPlayStore.
 */
package io.norveno.app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.norveno.app.R
import io.norveno.app.utils.ViewUtils
import io.norveno.app.utils.findActivity

internal class NotSupportedAppVersionActivity : AppCompatActivity() {
    companion object Launcher {
        fun start(from: Activity, reason: String?) {
            // The reason travels as the EXTRA_REASON string extra that onCreate reads back, and a
            // null reason is stored as is.
            from.startActivity(Intent(from, NotSupportedAppVersionActivity::class.java).putExtra("EXTRA_REASON", reason))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_notsupportedappversion)
        // A null reason and an empty reason both show the default message.
        this.findViewById<TextView>(R.id.message).text =  this.intent.getStringExtra("EXTRA_REASON")?.takeIf { it.isNotEmpty() } ?: this.getString(R.string.force_update_reason_default)
        this.findViewById<View>(R.id.button).setOnClickListener(PlayStoreClickListener)
    }

    private object PlayStoreClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            // findActivity resolves the activity from the clicked view, and a null result makes
            // the click do nothing; the listener object has no fields.
            view.findActivity()?.let { activity -> ViewUtils.openPlayStore(activity) }
        }
    }
}

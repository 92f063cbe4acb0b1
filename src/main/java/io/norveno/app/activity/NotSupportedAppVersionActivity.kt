package io.norveno.app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.norveno.app.R
import io.norveno.app.models.Session
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.findActivity

internal class NotSupportedAppVersionActivity : AppCompatActivity() {
    companion object Launcher {
        fun start(from: Activity) {
            from.startActivity(Intent(from, NotSupportedAppVersionActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_notsupportedappversion)
        // A null session, a null reason and an empty reason all show the default message.
        this.findViewById<TextView>(R.id.message).text =  Session.current?.forceUpdateReason?.takeIf { it.isNotEmpty() } ?: this.getString(R.string.force_update_reason_default)
        this.findViewById<View>(R.id.button).setOnClickListener(CloseClickListener)
    }

    /**
     * A single stateless listener is shared. If the view cannot be traced to an activity, the
     * click does nothing.
     */
    private object CloseClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            view.findActivity()?.let { activity -> ActivityUtils.openPlayStore(activity) }
        }
    }
}

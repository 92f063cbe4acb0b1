/*
 * Sets up process-wide services once at startup: stores itself for getInstance(), initialises
 * OneSignal with in-focus notifications suppressed and ConversationNotificationHandler for opened
 * ones, registers NetworkMonitor, configures Messenger with an app ID, accent colour and
 * SplashActivity as main activity, and records the tablet flag.
 */
package io.norveno.app.application

import android.app.Application
import androidx.core.content.ContextCompat
import app.messenger.Messenger
import app.chat.NetworkMonitor
import com.onesignal.OneSignal
import io.norveno.app.R
import io.norveno.app.activity.SplashActivity
import io.norveno.app.onesignal.ConversationNotificationHandler
import io.norveno.app.utils.ViewUtils

internal class NorvenoApp : Application() {

    companion object {
        /**
         * Set in onCreate, so getInstance() returns null before the application is created.
         */
        private var instance: NorvenoApp? = null
        @JvmStatic
        fun getInstance(): NorvenoApp? = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                .setNotificationOpenedHandler(ConversationNotificationHandler)
                .init()

        NetworkMonitor.register(this)
        Messenger.initialize(this, "YOUR_APP_ID", ContextCompat.getColor(this, R.color.malibu))
        Messenger.setLoggingEnabled(false)
        Messenger.setMainActivity(SplashActivity::class.java)
        ViewUtils.initTabletFlag(this.resources)
    }

}

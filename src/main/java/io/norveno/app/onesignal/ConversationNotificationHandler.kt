/*
 * Handles a tap on a push notification. It reads the action, conversation id, target account ids
 * and app id from the payload's extra data. For a "show" action whose targets include the
 * signed-in account, it starts SplashActivity with a conversation deep link.
 */
package io.norveno.app.onesignal

import android.app.Application
import android.content.Intent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal
import io.norveno.app.activity.SplashActivity
import io.norveno.app.application.NorvenoApp
import io.norveno.app.models.NorvenoCustomAccount
import io.norveno.app.models.DeepLink
import io.norveno.app.models.Session
import io.norveno.app.utils.toLongList

internal object ConversationNotificationHandler : OneSignal.NotificationOpenedHandler {

    override fun notificationOpened(result: OSNotificationOpenResult) {
        try {
            // getString, getLong and getJSONArray throw when a key is missing or has the wrong
            // type. That exception reaches the catch below, so nothing opens.
            val actionType = result.notification.payload.additionalData.getString("action")
            val conversationId = result.notification.payload.additionalData.getLong("conversation_id")
            val accountIds = result.notification.payload.additionalData.getJSONArray("account_ids")
            val appId = result.notification.payload.additionalData.getString("app_id")

            // Nothing happens while NorvenoApp.getInstance() is null.
            NorvenoApp.getInstance()?.also { application: Application ->
                val accountId = Session.currentAccount?.id.takeIf{it != 0L} ?: NorvenoCustomAccount.getAccountId(application)

                // Only "show" leads to navigation; any other action is ignored.
                when(actionType) {
                    "show" -> {
                        // The signed-in account is the session's id unless that id is 0, in which
                        // case the stored custom account id is used. A tap meant for another
                        // account does nothing.
                        if(accountId in accountIds.toLongList()) {
                            // NEW_TASK is needed because the activity is started from the
                            // Application context rather than from an Activity. REORDER_TO_FRONT
                            // brings an existing instance forward.
                            DeepLink.DeepLinkConversation.toIntent(appId, conversationId, Intent(application, SplashActivity::class.java)).also { intent ->
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                application.startActivity(intent)
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // The failure is reported and swallowed, so a malformed payload never crashes the tap.
            FirebaseCrashlytics.getInstance().recordException(ex)
        }

    }
}

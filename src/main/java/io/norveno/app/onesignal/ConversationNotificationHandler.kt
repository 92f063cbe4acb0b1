package io.norveno.app.onesignal

import android.app.Application
import android.content.Intent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.b1
import com.onesignal.u1
import io.norveno.app.activity.SplashActivity
import io.norveno.app.application.NorvenoApp
import io.norveno.app.models.NorvenoCustomAccount
import io.norveno.app.models.DeepLink
import io.norveno.app.models.Session
import io.norveno.app.utils.toLongList

internal object ConversationNotificationHandler : u1.a0 {

    override fun a(result: b1) {
        try {
            // These getters throw on missing keys, so an incomplete payload is recorded to
            // Crashlytics and nothing opens.
            val acionType = result.a.a.e.getString("action")
            val conversationId = result.a.a.e.getLong("conversation_id")
            val accountIds = result.a.a.e.getJSONArray("account_ids")
            val appId = result.a.a.e.getString("app_id")

            // Nothing happens while NorvenoApp.instance is null.
            NorvenoApp.instance?.also { application: Application ->
                val accountId = Session.currentAccount?.id.takeIf{it != 0L} ?: NorvenoCustomAccount.getAccountId(application)

                when(acionType) {
                    "show" -> {
                        // Only "show" for an account listed in account_ids opens the conversation.
                        if(accountId in accountIds.toLongList()) {
                            // NEW_TASK is required because startActivity runs on an application
                            // context.
                            DeepLink.DeepLinkConversation.toIntent(appId, conversationId, Intent(application, SplashActivity::class.java)).also { intent ->
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                application.startActivity(intent)
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }

    }
}

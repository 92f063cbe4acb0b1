/*
 * Intercepts incoming OneSignal pushes before they are displayed. A "show" push for the signed-in
 * account, arriving while no socket is connected for its app id, is rebuilt as a custom
 * conversation notification through MessageNotifier. A "cancel" push dismisses the notification
 * for its conversation. Every path returns true except the one that displays the custom
 * notification.
 */
package io.norveno.app.onesignal

import app.notifications.MessageNotifier
import com.onesignal.NotificationExtenderService
import com.onesignal.OSNotificationReceivedResult
import io.norveno.app.models.NorvenoCustomAccount
import io.norveno.app.models.Session
import io.norveno.app.models.Ws
import io.norveno.app.utils.MediaLoaderUtils
import io.norveno.app.utils.toLongList

class MyNotificationExtenderBareBones : NotificationExtenderService() {

    override fun onNotificationProcessing(receivedResult: OSNotificationReceivedResult?): Boolean {
        if (receivedResult != null) {
            try {
                // Notifications being restored are skipped, so replays are not shown or dismissed
                // again.
                receivedResult.payload?.takeIf { !receivedResult.restoring }?.additionalData?.also{ jsonData ->
                    MediaLoaderUtils.logDebug(jsonData.toString())


                    // A missing action reaches neither branch below.
                    val action = jsonData.optString("action") ?: return@also

                    when(action) {
                        "show" -> {
                            // These getters throw on a missing or mistyped key, ending processing
                            // in the catch below.
                            val accountsIds = jsonData.getJSONArray("account_ids")
                            val accountId = Session.currentAccount?.id
                                .takeIf{ it != 0L } ?: NorvenoCustomAccount.getAccountId(this)
                            val appId = jsonData.getString("app_id")
                            val conversationId = jsonData.getLong("conversation_id")

                            // The account is chosen the same way as in the tap handler: the
                            // session id unless it is 0, otherwise the stored custom account id.
                            if(accountId in accountsIds.toLongList()) {
                                // When a socket for this app id is connected, nothing is displayed
                                // here and the method returns true.
                                if (!Ws.isConnectedForAppId(appId)) {
                                    // The list always holds exactly one message, so the takeIf
                                    // check always passes.
                                    arrayListOf(MessageNotifier.NotificationMessage(jsonData))
                                        .takeIf { it.isNotEmpty() }
                                        ?.let{ messages ->
                                            NotificationExtenderService.OverrideSettings().apply {
                                                extender = MessageNotifier.createExtender(
                                                    this@MyNotificationExtenderBareBones,
                                                    appId,
                                                    conversationId,
                                                    receivedResult.payload.title,
                                                    messages
                                                )
                                                // Using the conversation id as the notification id
                                                // makes later pushes for one conversation replace
                                                // its notification. toInt keeps only the low 32
                                                // bits, so 4294967297 becomes 1.
                                                androidNotificationId = conversationId.toInt()
                                                displayNotification(this)
                                            }
                                            // This is a non-local return from
                                            // onNotificationProcessing, made after the custom
                                            // notification has been displayed.
                                            return false
                                        }
                                }
                            }
                        }
                        "cancel" -> {
                            // Dismissal is keyed by the conversation id, the same value that the
                            // show path turns into the notification id.
                            MessageNotifier.dismissNotification(this, jsonData.getLong("conversation_id"))
                        }
                    }
                }
            } catch(ex: Exception) {
                // Errors are logged and swallowed; execution then falls through to return true.
                MediaLoaderUtils.logException(ex)
            }
        }
        return true
    }
}

/*
 * Runs as a short-lived started service that dismisses one conversation's notification.
 * createIntent packs action code 0 and a conversation id, and onStartCommand reads them back,
 * calls MessageNotifier.dismissNotification and stops itself.
 */
package io.norveno.app.activity

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.notifications.MessageNotifier

internal class NotificationInlineReceiverService : Service() {
    companion object factory {
        fun createIntent(context: Context, conversationId: Long): Intent = Intent(context, NotificationInlineReceiverService::class.java)
                .putExtra("EXTRA__ACTION", 0)
                .putExtra("EXTRA__CONVERSATION_ID", conversationId)
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A missing action extra reads as -1, which matches no branch, so the service just stops.
        intent?.getIntExtra("EXTRA__ACTION", -1)?.let { action ->
            when(action) {
                // An id of 0 counts as absent, so no dismissal is attempted for it.
                0 -> intent.getLongExtra("EXTRA__CONVERSATION_ID", 0L).takeIf { it != 0L }?.let { conversationId ->
                    MessageNotifier.dismissNotification(this@NotificationInlineReceiverService, conversationId)
                }
            }
        }
        this.stopSelf()
        return Service.START_NOT_STICKY
    }
}

// Stand-in for OneSignal 3.x com.onesignal.NotificationExtenderService: the app's subclass gets
// each push in onNotificationProcessing and may post it with displayNotification, which builds
// the notification from the payload, lets the app's extender finish it and posts it.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public abstract class NotificationExtenderService extends Service {
    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
        public Integer androidNotificationId;
    }

    private OSNotificationReceivedResult current;

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    void attach(Context context) { attachBaseContext(context); }

    boolean process(OSNotificationReceivedResult received) {
        current = received;
        return onNotificationProcessing(received);
    }

    protected final OSNotificationDisplayedResult displayNotification(OverrideSettings overrideSettings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("fcm_fallback_notification_channel", "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Only title, body and a fixed system icon are set here. OneSignal also attaches a tap
        // intent that reports the open, which tests drive through OneSignal.openPush instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "fcm_fallback_notification_channel")
                .setSmallIcon(android.R.drawable.stat_notify_chat);
        if (current != null && current.payload != null) builder.setContentTitle(current.payload.title).setContentText(current.payload.body);
        if (overrideSettings.extender != null) builder.extend(overrideSettings.extender);
        OSNotificationDisplayedResult result = new OSNotificationDisplayedResult();
        result.androidNotificationId = overrideSettings.androidNotificationId != null ? overrideSettings.androidNotificationId : (int) System.currentTimeMillis();
        NotificationManagerCompat.from(this).notify(result.androidNotificationId, builder.build());
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}

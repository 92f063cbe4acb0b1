// Stand-in for OneSignal 3.x com.onesignal.OSNotification: the payload the app reads.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}

// Stand-in for OneSignal 3.x com.onesignal.OSNotificationOpenResult, given to the opened-handler.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}

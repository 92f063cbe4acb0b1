// Stand-in for OneSignal 3.x com.onesignal.OSNotificationReceivedResult, given to the extender.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
    public boolean restoring;
}

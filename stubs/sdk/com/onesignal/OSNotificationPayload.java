// Stand-in for OneSignal 3.x com.onesignal.OSNotificationPayload: the fields the app reads.
package com.onesignal;

import org.json.JSONObject;

/**
 * Three fields only; OneSignal's class also has notificationID, launchURL.
 */
public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;

    static OSNotificationPayload from(JSONObject json) {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = json.optString("title", null);
        payload.body = json.optString("body", null);
        payload.additionalData = json.optJSONObject("additionalData");
        return payload;
    }
}

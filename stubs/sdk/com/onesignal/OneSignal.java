// Stand-in for the OneSignal Android SDK 3.x (com.onesignal.OneSignal): only the members the app
// calls, under their real names. It keeps the external user id and tags it is given, and hands a
// push payload that a test gives it (deliverPush / openPush, not in the real SDK) to the app's
// NotificationExtenderService and opened-handler. It talks to no server.
package com.onesignal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public static class Builder {
        private final Context context;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        private NotificationOpenedHandler openedHandler;

        Builder(Context context) { this.context = context; }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) { this.displayOption = displayOption; return this; }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) { this.openedHandler = handler; return this; }

        public void init() {
            appContext = context.getApplicationContext();
            inFocusDisplayOption = displayOption;
            notificationOpenedHandler = openedHandler;
        }
    }

    static Context appContext;
    public static OSInFocusDisplayOption inFocusDisplayOption;
    static NotificationOpenedHandler notificationOpenedHandler;
    /** The external user id last set, or null. */
    public static String externalUserId;
    /** The tags sent and not deleted. */
    public static final Map<String, String> tags = new LinkedHashMap<>();

    public static Builder startInit(Context context) { return new Builder(context); }

    public static void setExternalUserId(String externalId) { externalUserId = externalId; }

    public static void removeExternalUserId() { externalUserId = null; }

    /**
     * An empty value is kept as a tag here, whereas OneSignal treats an empty value as deleting
     * the tag.
     */
    public static void sendTag(String key, String value) { tags.put(key, value); }

    public static void deleteTag(String key) { tags.remove(key); }

    /**
     * The handler runs at once on the caller's thread here; OneSignal calls it later from a
     * background thread.
     */
    public static void getTags(GetTagsHandler handler) { handler.tagsAvailable(new JSONObject(tags)); }

    /**
     * Test entry: a push arrives. payload is {"title", "body", "additionalData": {...}}. Runs the
     * app's NotificationExtenderService (the service declared with action
     * com.onesignal.NotificationExtender) and returns what onNotificationProcessing returned; false
     * when no extender is declared.
     */
    public static boolean deliverPush(Context context, JSONObject payload) throws Exception {
        Intent intent = new Intent("com.onesignal.NotificationExtender").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) return false;
        NotificationExtenderService extender = (NotificationExtenderService) Class.forName(services.get(0).serviceInfo.name).newInstance();
        extender.attach(context.getApplicationContext());
        OSNotificationReceivedResult received = new OSNotificationReceivedResult();
        received.payload = OSNotificationPayload.from(payload);
        // A false result posts nothing here, while OneSignal shows the push itself when the
        // extender returns false.
        return extender.process(received);
    }

    /** Test entry: the user opens the notification of this payload; the opened-handler gets it. */
    public static void openPush(JSONObject payload) {
        if (notificationOpenedHandler == null) return;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = OSNotificationPayload.from(payload);
        notificationOpenedHandler.notificationOpened(result);
    }
}

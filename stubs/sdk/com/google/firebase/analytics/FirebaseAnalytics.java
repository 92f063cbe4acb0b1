// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): records the
// events, user id and user properties it is given, for tests to read; sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Each logged event: its name and parameters (null when none). */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();
    public String userId;
    public final Map<String, String> userProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) { events.add(new Pair<>(name, params)); }

    public void setUserId(String id) { userId = id; }

    /**
     * Here a null value is stored as an entry; Firebase Analytics instead removes the user
     * property.
     */
    public void setUserProperty(String name, String value) { userProperties.put(name, value); }
}

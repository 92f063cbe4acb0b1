// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): records
// the exceptions and user id it is given, for tests to read; sends nothing.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public final List<Throwable> exceptions = new ArrayList<>();
    public String userId;

    public static FirebaseCrashlytics getInstance() { return instance; }

    /**
     * A null throwable is kept here; Crashlytics ignores null.
     */
    public void recordException(Throwable throwable) { exceptions.add(throwable); }

    public void setUserId(String identifier) { userId = identifier; }
}

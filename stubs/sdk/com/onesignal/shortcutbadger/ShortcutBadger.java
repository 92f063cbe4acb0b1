// Stand-in for com.onesignal.shortcutbadger.ShortcutBadger (bundled in OneSignal 3.x): keeps the
// launcher badge count it is given.
package com.onesignal.shortcutbadger;

import android.content.Context;

public final class ShortcutBadger {
    /** The last count applied. */
    public static int count;

    public static boolean applyCount(Context context, int badgeCount) {
        count = badgeCount;
        // Always true here; ShortcutBadger returns false when the launcher supports no badge.
        return true;
    }
}

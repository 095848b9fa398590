package com.brilerix.im.notification;

import android.content.Context;

/**
 * Stand-in for the launcher's icon badge: launchers here draw no badge count, so it keeps none.
 */
class BadgeUtil {
    static void setBadgeCount(Context context, int count) {
    }

    static void resetBadgeCount(Context context) {
    }
}

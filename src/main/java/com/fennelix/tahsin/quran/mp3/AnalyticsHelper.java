package com.fennelix.tahsin.quran.mp3;

import android.content.Context;

/**
 * The analytics setting: AndromoApplication.applyAnalyticsSetting switches it, and the About screen
 * shows its notice while it is on. Off until the setting turns it on.
 */
public final class AnalyticsHelper {
    private static volatile boolean enabled;

    private AnalyticsHelper() {}

    static void enable() {
        enabled = true;
    }

    static void disable(Context context) {
        enabled = false;
    }

    static boolean isEnabled() {
        return enabled;
    }
}

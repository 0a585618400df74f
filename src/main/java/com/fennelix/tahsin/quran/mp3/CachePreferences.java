package com.fennelix.tahsin.quran.mp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The cache settings, read from the app's preferences; both are on unless turned off.
 */
public final class CachePreferences {
    static final String PREF_CACHE_AUDIO = "cache_audio";
    static final String PREF_QUEUE_AUDIO = "queue_audio";

    private CachePreferences() {}

    /** Remote tracks may be saved to the cache. */
    static boolean isCacheEnabled() {
        return get(PREF_CACHE_AUDIO);
    }

    /** Downloads left queued are queued again. */
    static boolean isQueueEnabled() {
        return get(PREF_QUEUE_AUDIO);
    }

    private static boolean get(String key) {
        Context context = AndromoApplication.getAppContext();
        return context == null || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }
}

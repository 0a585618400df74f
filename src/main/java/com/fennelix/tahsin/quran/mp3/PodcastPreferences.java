/*
 * Reads the player type from the default shared preferences, giving STREAM when none is stored.
 */
package com.fennelix.tahsin.quran.mp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, read from the app's preferences.
 */
final class PodcastPreferences {
    static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {}

    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for a stored name that is not a PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}

package com.fennelix.tahsin.quran.mp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the user's ad consent, read from the app's preferences when the application starts.
 * Without a recorded consent, ads are requested as non-personalised.
 */
public final class ConsentManager {
    static final String PREF_PERSONALIZED_ADS = "consent_personalized_ads";

    private static volatile boolean personalizedAdsConsent;

    private ConsentManager() {}

    static void initialize() {
        Context context = AndromoApplication.getAppContext();
        personalizedAdsConsent = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_PERSONALIZED_ADS, false);
    }
}

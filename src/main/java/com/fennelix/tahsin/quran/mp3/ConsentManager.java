package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

/**
 * Keeps the user's ad consent, read from the app's preferences when the application starts, and
 * fills the screens' ad slots. Without a recorded consent, ads are requested as non-personalised.
 */
public final class ConsentManager {
    static final String PREF_PERSONALIZED_ADS = "consent_personalized_ads";
    /** The network of the app's interstitial ads, and its ad unit. */
    static final int INTERSTITIAL_AD_TYPE = AdTypes.ADMOB;
    static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    private static volatile boolean personalizedAdsConsent;

    private ConsentManager() {}

    static void initialize() {
        Context context = AndromoApplication.getAppContext();
        personalizedAdsConsent = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_PERSONALIZED_ADS, false);
    }

    static boolean canShowPersonalizedAds() {
        return personalizedAdsConsent;
    }

    /** The interstitial helper of the app's interstitial network. */
    static InterstitialHelperBase createInterstitialHelper() {
        return INTERSTITIAL_AD_TYPE == AdTypes.ADMOB
                ? new AdMobInterstitialHelper(ADMOB_INTERSTITIAL_UNIT_ID) : new NullInterstitialAdHelper();
    }

    /**
     * Loads the ad of the slot's network into the layout. The app's content slots have no ad
     * network (AdTypes.NONE), so their helper shows nothing.
     */
    static void attachAd(Activity activity, LinearLayout layout, AdConstants.AdPosition position) {
        if (layout != null) {
            new NullBannerAdHelper().loadView(activity, layout, AdTypes.NONE);
        }
    }
}

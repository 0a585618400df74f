package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Loads the screens' ads: the content ad slot of a screen, and the interstitial, which is loaded
 * for the screen that is up and shown when an audio screen is returned to.
 */
final class AdLoader {
    private static InterstitialHelperBase interstitial;
    private static WeakReference<Activity> screen = new WeakReference<>(null);

    private AdLoader() {}

    static void loadContentAd(Activity activity, LinearLayout layout) {
        ConsentManager.attachAd(activity, layout, AdConstants.AdPosition.CONTENT);
    }

    /** Loads an interstitial for the screen, from the network ConsentManager chooses. */
    static void loadInterstitial(Activity activity) {
        if (interstitial == null) {
            interstitial = ConsentManager.createInterstitialHelper();
        }
        screen = new WeakReference<>(activity);
        interstitial.load(activity);
    }

    /** The screen is shown again: a ready interstitial shows on it. */
    static void resume() {
        Activity activity = screen.get();
        if (activity != null && interstitial != null && interstitial.isReady()) {
            interstitial.showInterstitial(activity);
        }
    }
}

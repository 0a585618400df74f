/*
 * Wraps the Google Mobile Ads InterstitialAd so a full-screen ad can be loaded, shown and dropped
 * while pausing and resuming the app's audio. initializeInterstitial creates the ad on the
 * application context and starts a load with a request from buildAdRequest, which registers test
 * devices and asks for non-personalized ads when consent is missing. showInterstitial acts only on
 * a loaded ad: it asks AudioService to pause, listens for its broadcasts, then shows the ad. On
 * close, the listener drops the ad, asks the service to resume the recorded audio item and reports
 * to the base class, so initializeInterstitial must run again before another show.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {

    /** Android Google Mobile Ads API InterstitialAd. */
    InterstitialAd interstitialAd;

    /** A string unique to app returned from Google Ad Admin. */
    private String adUnitId;

    /**
     * Instance that uses Android Google Mobile Ads API as the underlying implementation.
     * @param unitId The unique app identifier for Google Ads.
     */
    public AdMobInterstitialHelper(String unitId) {
        adUnitId = unitId;
    }

    /**
     * Adds every id in the list as a test device and returns the same builder, so callers can
     * reassign the result unconditionally; a null builder or an empty list leaves it unchanged,
     * but ids itself must not be null.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> ids) {
        if (builder != null && !ids.isEmpty()) {
            for (int i = 0; i < ids.size(); i++) {
                builder.addTestDevice(ids.get(i));
            }
        }
        return builder;
    }

    /**
     * Builds a fresh request on each call: one fixed id plus a fixed array are registered as test
     * devices, so those devices receive test ads, and the consent check is read at build time
     * rather than cached.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        String TEST_DEV_ID = "B3EEABB8EE11C2BE770B684D95219ECB";

        builder.addTestDevice(TEST_DEV_ID);

        String[] test_ids = new String[]{"C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446",
                "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF",
                "2286CDC2A13EC017EDC99FCD411F0C92", "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28"};

        builder = addTestDevices(builder, Arrays.asList(test_ids));

        String real_test_device_ids = "";
        if (!real_test_device_ids.isEmpty()) {
            List<String> ids = new ArrayList<>();
            if (!real_test_device_ids.isEmpty()) {
                String[] testDevices = real_test_device_ids.split("\\s*,\\s*"); // Delimiters can have spaces around them
                ids = Arrays.asList(testDevices);
            }
            builder = addTestDevices(builder, ids);
        }

        // Request non-personalized ads when personalized ones are not allowed
        if (!ConsentManager.canShowPersonalizedAds()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            // Keying the extras by AdMobAdapter makes the npa flag travel with the request to the
            // AdMob network.
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
    }

    @Override
    protected final boolean isEnabled() {
        // Returns true, so this helper always counts as enabled.
        return true;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        // A null activity yields false and no ad is created; the ad is bound to the application
        // context, so it holds no reference to the activity.
        if (activity != null) {
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);
            if (interstitialAd != null) {
                if (!interstitialAd.isLoaded()) {
                    AdRequest adRequest = AdMobInterstitialHelper.buildAdRequest();
                    // The listener is attached before loadAd so that load failures and closes are
                    // delivered to it.
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public final void onAdClosed() {
                            // Nulling the reference makes isReady and showInterstitial return
                            // false until initializeInterstitial loads a new ad.
                            interstitialAd = null;
                            // Resume work happens only when showInterstitial recorded an activity
                            // and AudioService accepted the pause intent; in the other case
                            // showInterstitial already reset these fields.
                            if (lastAppContext != null && audioServiceExists) {
                                unregisterReceivers();
                                if (lastAudioItem != null) {
                                    // Sends lastAudioItem back to AudioService so playback resumes
                                    // only if it is paused, then forgets the item so a later close
                                    // cannot replay it.
                                    Intent intent = new Intent("com.fennelix.tahsin.quran.mp3.audio.action.PLAY_IF_PAUSED", null, lastAppContext, AudioService.class);
                                    intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.AUDIO_ITEM", lastAudioItem);
                                    lastAppContext.startService(intent);
                                    lastAudioItem = null;
                                } else {
                                    lastPlayingIfPaused = false;
                                }
                            }

                            // Cleared in every case before the base class callback, so the
                            // activity is not kept after the ad closes.
                            lastAppContext = null;
                            onInterstitialClosed();
                        }

                        @Override
                        public final void onAdFailedToLoad(int error) {
                            // A failed load leaves no ad, so isReady reports false and the base
                            // class is told through onInterstitialFailedToLoad.
                            interstitialAd = null;
                            onInterstitialFailedToLoad();
                        }

                        @Override
                        public final void onAdLoaded() {
                        }

                        @Override
                        public final void onAdOpened() {
                        }
                    });
                    interstitialAd.loadAd(adRequest);
                }
                // True means a load was started or an ad was already loaded, not that the ad is
                // ready to show.
                return true;
            }
        }
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.ADMOB;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        // Only a loaded ad is shown; otherwise nothing is registered or paused and false is
        // returned.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // State is recorded and receivers are registered before the pause intent is sent, so
            // they are already in place when the service responds.
            lastLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);
            lastAppContext = activity;
            registerReceivers();
            lastPlayingIfPaused = true;

            Intent intent = new Intent("com.fennelix.tahsin.quran.mp3.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
            // startService returns null when the service cannot be found, and that null is the
            // test for whether any audio exists to pause.
            audioServiceExists = activity.startService(intent) != null;
            if (!audioServiceExists) {
                // No use listening for (PAUSED/RESUMED) events if no audio service exists
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                lastAppContext = null;
                lastPlayingIfPaused = false;

                unregisterReceivers();
            }

            // The ad is shown even without an audio service; only the pause and resume handling is
            // skipped.
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    protected final boolean isReady() {
        // Uses the same check as showInterstitial, so true here means a show call will succeed.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final void release() {
        // Only drops the reference; no receivers are unregistered here.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected final void clear() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}

/*
 * Checks that an interstitial ad pauses the playing AudioService track and resumes it when closed,
 * leaves audio alone when nothing was playing, and marks ad requests non-personalised until
 * consent is stored. A ServiceHost serves service bindings so screens and the helper reach the
 * real AudioService; each step is followed by host.settle, and closeAd idles the main looper for
 * the ad class's display time, after which the tests expect the ad closed.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private ServiceHost host;
    private AudioService audio;

    @Before
    public void startAudio() {
        AudioServiceTest.oneMinuteTracks();
        host = new ServiceHost().serveBindings();
        audio = host.get(AudioService.class);
    }

    private static void closeAd() {
        ShadowLooper.idleMainLooper(InterstitialAd.DISPLAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theInterstitialPausesThePlayingTrackAndResumesItWhenClosed() {
        ActivityController<Audio529232> controller = Robolectric.buildActivity(Audio529232.class,
                AppStartTest.intentFromHome(Audio529232.class)).setup();
        host.settle();
        // Tapping row 1 plays An-Nas, the title checked again after the ad.
        AudioScreens.row(controller.get(), 1).performClick();
        host.settle();
        assertTrue(audio.isPlaying());

        // Leaving and returning to the screen is the step after which the test expects the ad
        // shown and the track paused.
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertTrue(audio.isPaused());
        closeAd();
        host.settle();
        assertTrue(audio.isPlaying());
        assertEquals("An-Nas", audio.getNowPlayingText());
    }

    @Test
    public void withNothingPlayingNothingResumesAfterTheAd() {
        // A bare activity with no audio playing, so the helper has nothing to pause.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("unit");
        helper.load(screen);
        ShadowLooper.idleMainLooper();
        assertTrue(helper.showInterstitial(screen));
        host.settle();
        closeAd();
        // No service start on close, no remembered playing state, audio still stopped, and the
        // helper ready for another ad.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(helper.lastPlayingIfPaused);
        assertTrue(audio.isStopped());
        assertTrue(helper.isReady());
    }

    private static Bundle admobExtras() throws Exception {
        // Reflection because buildAdRequest is not public; invoke with null works because the
        // method is static.
        Method build = AdMobInterstitialHelper.class.getDeclaredMethod("buildAdRequest");
        build.setAccessible(true);
        return ((AdRequest) build.invoke(null)).getNetworkExtrasBundle(AdMobAdapter.class);
    }

    @Test
    public void adsAreNonPersonalisedWithoutConsent() throws Exception {
        ConsentManager.initialize();
        assertEquals("1", admobExtras().getString("npa"));

        // commit writes synchronously, so the second initialize reads the stored consent; with it,
        // the request carries no AdMob extras at all.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(ConsentManager.PREF_PERSONALIZED_ADS, true).commit();
        ConsentManager.initialize();
        assertNull(admobExtras());
    }
}

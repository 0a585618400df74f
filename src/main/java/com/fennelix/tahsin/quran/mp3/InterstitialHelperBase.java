package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An ad network's helper for interstitial ads. While an ad shows, playing audio is paused
 * (AudioService PAUSE_IF_PLAYING); the receivers registered here remember the track that the
 * pause stopped, so that the subclass resumes it when the ad closes.
 */
public abstract class InterstitialHelperBase {
    Context lastAppContext;
    /** The track the ad paused, to resume when it closes. */
    AudioItem lastAudioItem;
    /** A pause was asked for the ad that shows. */
    boolean lastPlayingIfPaused;
    boolean audioServiceExists;
    LocalBroadcastManager lastLocalBroadcastManager;

    /** The screen the ad was loaded for; the next ad is loaded for it when one closes. */
    private Activity loadedFor;
    private BroadcastReceiver audioReceiver;

    protected abstract boolean isEnabled();

    /** Starts loading an ad for the screen; true when a load started. */
    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract int getAdType();

    /** Shows a loaded ad; false when none is ready. */
    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isReady();

    protected abstract void release();

    /** Drops the ad. */
    protected void clear() {
        release();
    }

    /** Loads an ad for the screen when the network is enabled. */
    final boolean load(Activity activity) {
        loadedFor = activity;
        return isEnabled() && initializeInterstitial(activity);
    }

    /** The ad closed: the next one loads for the same screen. */
    protected void onInterstitialClosed() {
        if (loadedFor != null) {
            initializeInterstitial(loadedFor);
        }
    }

    /** No ad could be loaded: none is tried again until the next load. */
    protected void onInterstitialFailedToLoad() {
        loadedFor = null;
    }

    void registerReceivers() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_PAUSED);
        filter.addAction(AudioService.BROADCAST_RESUMED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioService.BROADCAST_PAUSED.equals(intent.getAction())) {
                    if (lastPlayingIfPaused) {
                        lastAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                    }
                } else {
                    lastAudioItem = null;
                }
            }
        };
        lastLocalBroadcastManager.registerReceiver(audioReceiver, filter);
    }

    void unregisterReceivers() {
        if (audioReceiver != null) {
            lastLocalBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
    }
}

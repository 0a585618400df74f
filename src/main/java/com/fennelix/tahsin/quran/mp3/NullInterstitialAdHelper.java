/*
 * An InterstitialHelperBase that disables interstitials: every query and action returns false,
 * release is empty, and the reported type is AdTypes.NONE.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;

/**
 * Implementation of {@link InterstitialHelperBase} that avoids showing ads entirely.
 */
public final class NullInterstitialAdHelper extends InterstitialHelperBase {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean initializeInterstitial(Activity context) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.NONE;
    }

    @Override
    protected final boolean showInterstitial(Activity context) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final void release() {
        // Nothing to do
    }
}

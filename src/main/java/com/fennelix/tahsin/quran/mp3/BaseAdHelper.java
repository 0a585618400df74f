package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network's helper for ads shown inside a screen's layout.
 */
public abstract class BaseAdHelper {

    protected abstract boolean isEnabled();

    /** Puts a loaded ad view into the screen. */
    protected abstract boolean attachView(Activity activity, View view);

    /** Loads an ad of the given network into the parent; false when none is shown. */
    public abstract boolean loadView(Activity activity, ViewGroup parent, int adType);

    protected abstract int getAdType();
}

/*
 * A BaseAdHelper that never shows an ad group: it reports itself disabled, refuses to load or
 * attach any view, and gives AdTypes.NONE as its type.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Implementation of {@link BaseAdHelper} that avoids displaying ads entirely.
 */
public final class NullAdGroupHelper extends BaseAdHelper {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean attachView(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean loadView(Activity activity, ViewGroup viewGroup, int adType) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.NONE;
    }
}

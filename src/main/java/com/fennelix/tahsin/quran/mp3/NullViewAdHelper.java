/*
 * A BaseAdHelper that never loads or attaches an ad view, reports itself disabled and gives
 * AdTypes.NONE as its type, leaving any parent layout untouched.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullViewAdHelper extends BaseAdHelper {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean attachView(Activity activity, View loadedView) {
        return false;
    }

    @Override
    public final boolean loadView(Activity activity, ViewGroup parent, int adType) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.NONE;
    }
}

package com.fennelix.tahsin.quran.mp3;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Colours and names the screens take from the app's theme and resources.
 */
final class ThemeHelper {
    private ThemeHelper() {}

    /** The window background colour of the context's theme. */
    static int getWindowColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        try {
            return a.getColor(0, 0xffffffff);
        } finally {
            a.recycle();
        }
    }

    /** The string resource of the app's name, which names the station. */
    static int getStationId(Context context) {
        return R.string.app_name;
    }

    static String getStationName(Context context, int stationId) {
        return context.getString(stationId);
    }
}

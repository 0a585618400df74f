package com.fennelix.tahsin.quran.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and themes from the context's theme attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {}

    /** The resource an attribute of the context's theme points to; 0 when it is not set. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the style resource, a theme overlay, applied over it. */
    static Resources.Theme resolveTheme(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(resId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    static int getPrimaryColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, 0xff000000);
    }

    /** The theme's secondary text colour, or the fallback. */
    static int getTintColor(Resources.Theme theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The primary text colour of the theme resource. */
    static int getLabelColor(Context context, int themeResId) {
        return getPrimaryColor(resolveTheme(context, themeResId));
    }

    /** The label colour, fully opaque, for icons. */
    static int mapLabelColor(int labelColor) {
        return labelColor | 0xff000000;
    }

    /** The label colour dimmed to secondary strength; the primary colour when there is none. */
    static int mapSecondaryColor(int labelColor, int primaryColor) {
        return labelColor == 0 ? primaryColor : (labelColor & 0x00ffffff) | 0x8a000000;
    }

    /** The colour of an attribute of the context's theme. */
    static int getAttrColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0xff000000);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        android.content.res.TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}

package com.fennelix.tahsin.quran.mp3;

import android.net.Uri;

/**
 * Tells the kinds of link apart that the web page screen handles itself.
 */
final class UriChecks {
    /** The scheme of links that open one of this app's screens: andromo://ScreenName. */
    static final String ANDROMO_SCHEME = "andromo";

    private UriChecks() {}

    /** A link to one of this app's screens. */
    static boolean isAndromoUri(Uri uri) {
        return ANDROMO_SCHEME.equals(uri.getScheme());
    }

    /** A link into the app's own content (its assets), which stays in the WebView. */
    static boolean isAndromoScheme(Uri uri) {
        return "file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/");
    }

    /** The link as shown to the user. */
    static String getUrlText(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** The number of a tel: link. */
    static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    static String toSafeString(String text) {
        return text == null ? "" : text;
    }
}

package com.fennelix.tahsin.quran.mp3;

import android.net.Uri;

/**
 * Builds the URIs that the web page screen hands to other apps. The int that callers pass is not
 * used: the URI is rebuilt the same way for every caller.
 */
final class UriBuilder {
    private UriBuilder() {}

    /** A tel: URI for the number. */
    static Uri buildUri(String phoneNumber, int kind) {
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /** The URI with its scheme in lower case, as other apps match it. */
    static Uri buildUri(Uri uri, int kind) {
        return uri.normalizeScheme();
    }

    /** A URI a browser can open: one without a scheme is taken as http. */
    static Uri buildUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        return uri.normalizeScheme();
    }
}

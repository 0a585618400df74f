package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts what a link on the web page screen asks for.
 */
final class UriIntents {
    private UriIntents() {}

    /** An intent that sends the sms: or smsto: link to a messaging app. */
    static Intent buildIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /** Opens the app's screen that an andromo://ScreenName link names; false if there is none. */
    static boolean tryOpenUri(Activity activity, Uri uri) {
        try {
            Class<?> screen = Class.forName(activity.getPackageName() + "." + uri.getHost());
            activity.startActivity(new Intent(activity, screen));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in a browser; throws ActivityNotFoundException when there is none. */
    static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

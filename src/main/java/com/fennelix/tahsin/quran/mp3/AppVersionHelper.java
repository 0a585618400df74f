/*
 * Looks up this app's own package info by its package name, with flags 0, and gives its
 * versionName.
 */
package com.fennelix.tahsin.quran.mp3;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's version name from the package manager.
 */
public final class AppVersionHelper {
    private AppVersionHelper() {}

    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found gives an empty string instead of an exception.
            return "";
        }
    }
}

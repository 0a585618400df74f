/*
 * Application subclass that calls MultiDex.install from attachBaseContext, keeps the application
 * context and resources in static fields, and initializes ConsentManager in onCreate.
 * applyAnalyticsSetting disables analytics using the stored context, which is null until onCreate
 * has run.
 */
package com.fennelix.tahsin.quran.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    private static Resources resources;

    static void applyAnalyticsSetting(boolean enabled) {
        if (enabled) {
            AnalyticsHelper.enable();
        } else {
            AnalyticsHelper.disable(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load from the start.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        ConsentManager.initialize();
    }
}

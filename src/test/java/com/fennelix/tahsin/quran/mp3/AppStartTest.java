/*
 * Robolectric checks of the app's start. They confirm that the launcher entry resolves to the home
 * screen and that the home screen reaches the about screen. They check that the about screen shows
 * its texts and shows or hides the analytics notice according to the setting. They also check that
 * the aspect-ratio image view measures itself from its drawable and that the manifest declares one
 * Glide module. The static helpers launcherIntent, startHome, intentFromHome and text are shared
 * with the audio screen tests, which open each screen through the same home-screen tap a user
 * makes.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first launcher activity the manifest declares for this package. get(0) throws
        // when there is none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    static HomeActivity startHome() {
        Intent intent = launcherIntent();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start, post-create, resume and visible, so its
        // list is laid out and can be clicked.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /** The intent the home screen starts when its row for the screen is tapped. */
    static Intent intentFromHome(Class<?> screen) {
        HomeActivity home = startHome();
        android.widget.ListView list = home.findViewById(R.id.home_list);
        // The row is the screen's index in HomeActivity.SCREENS. indexOf gives -1 for a class that
        // is not listed, and getChildAt then returns null.
        int row = java.util.Arrays.asList(HomeActivity.SCREENS).indexOf(screen);
        // getChildAt counts visible rows. These match list positions while the list sits at its
        // top, as it does right after setup.
        list.performItemClick(list.getChildAt(row), row, row);
        // Returns null if the tap started no activity.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void appStartsAtHomeAndOpensAbout() {
        HomeActivity home = startHome();
        // The manifest's application class must be AndromoApplication, and its static context must
        // be that same instance.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertEquals(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());

        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.about)));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aboutShowsItsTextsAndUpClosesIt() {
        ActivityController<AndromoAboutActivity> controller = Robolectric.buildActivity(AndromoAboutActivity.class).setup();
        AndromoAboutActivity about = controller.get();
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        assertEquals("About Tahsin Quran MP3", about.getActionBar().getTitle());

        // android.R.id.home is the action bar's Up item, and handling it must finish the about
        // screen.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void analyticsNoticeFollowsTheSetting() {
        // applyAnalyticsSetting is static, so each about screen here is built after the call it
        // checks. The test sets both values itself rather than relying on a default.
        AndromoApplication.applyAnalyticsSetting(true);
        Activity shown = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.analytics_notice).getVisibility());

        AndromoApplication.applyAnalyticsSetting(false);
        Activity hidden = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.GONE, hidden.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void aspectRatioImageViewSizesItselfToItsDrawable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Setting the drawable's density keeps its 2:1 shape measured as 200 by 100 for the
        // scaling checks below.
        drawable.setTargetDensity(160);

        AspectRatioImageView fitWidth = view(activity, "width");
        fitWidth.setImageDrawable(drawable);
        fitWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Fit width: an exact width of 300 gives a height of 300 × 100 / 200 = 150, which stays
        // inside the 1000 limit.
        assertEquals(300, fitWidth.getMeasuredWidth());
        assertEquals(150, fitWidth.getMeasuredHeight());

        AspectRatioImageView fitBoth = view(activity, "width|height");
        fitBoth.setImageDrawable(drawable);
        fitBoth.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        // Fit both within 400 by 100: a width-led height would be 200, which is over the limit. So
        // the height stops at 100 and the width follows as 100 × 2 = 200.
        assertEquals(200, fitBoth.getMeasuredWidth());
        assertEquals(100, fitBoth.getMeasuredHeight());
    }

    private static AspectRatioImageView view(Activity activity, String fit) {
        // The fit attribute is passed as a string of flags, the way a layout file writes it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build();
        return new AspectRatioImageView(activity, attrs);
    }

    @Test
    public void glideModuleIsRegisteredInTheManifest() throws Exception {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        // ManifestParser reads the GlideModule entries from the manifest's meta-data, and exactly
        // one must be there.
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // GlideBuilder offers no getter for the decode format, so the private field is read by
        // reflection.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not on screen.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Walks the app as a user would and reports the last screen reached. The launcher activity is
 * resolved through the package manager and built with Robolectric; after each tap or menu pick,
 * next follows any activity the current screen started, and ServiceHost.settle runs between steps
 * so service work finishes first. find searches the view tree depth-first for a text or content
 * description and climbs to the clickable view or list row holding it; print lists the tree with
 * indentation before the screen is drawn at a fixed 480 by 800.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): launches the manifest's launcher activity, prints the
 * screen's view tree and writes its picture to target/screen.png. -Dtap=TEXT[,TEXT...] taps the
 * rows or views showing (or described by) those texts in turn, -Dmenu=ID (an R.id name) then picks an options item,
 * and the screen as it is then is printed instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    private ServiceHost host;

    @Test
    public void launch() throws Exception {
        // The host's part: MediaPlayer decodes nothing here, so every source holds a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Robolectric runs no started or bound service by itself: the host does, as the system would.
        host = new ServiceHost().serveBindings();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        // setPackage limits matches to this app; the first match is taken, and an empty result
        // throws.
        ResolveInfo launcher = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        // An explicit component lets start load the activity class by name.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = start(main);

        // An unset property splits to one empty string, which is skipped, as are empty entries
        // between commas.
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            View target = find(activity.getWindow().getDecorView(), tap);
            if (target == null) {
                throw new AssertionError("nothing shows " + tap);
            }
            // performClick returns false when the view has no click listener; a list row then gets
            // an item click with its position and id 0.
            if (!target.performClick() && target.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                list.performItemClick(target, list.getPositionForView(target), 0);
            }
            activity = next(activity);
        }
        String menu = System.getProperty("menu", "");
        if (!menu.isEmpty()) {
            // An unknown name resolves to 0, which is still passed on as the item id.
            int id = activity.getResources().getIdentifier(menu, "id", activity.getPackageName());
            activity.onOptionsItemSelected(new RoboMenuItem(id));
            activity = next(activity);
        }
        host.settle();
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "");
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Native graphics mode makes draw render real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; opening the stream throws if target does
        // not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static android.content.Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.settle();
        return activity;
    }

    private Activity next(Activity current) throws ClassNotFoundException {
        host.settle();
        // Reading the next started activity consumes it; none, or one without a component, leaves
        // the current screen in place.
        Intent started = Shadows.shadowOf(current).getNextStartedActivity();
        return started == null || started.getComponent() == null ? current : start(started);
    }

    private static View find(View view, String text) {
        // && binds tighter than ||: a TextView matches on its text whether shown or not, any shown
        // view on its content description.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view.isShown() && text.equals(String.valueOf(view.getContentDescription()))) {
            View row = view;
            // Climbs until the view is clickable or sits directly in an AdapterView; for a label
            // inside a list row this stops at the row unless a clickable view inside it stops the
            // climb sooner.
            while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)
                    && !row.isClickable()) {
                row = (View) row.getParent();
            }
            // If the climb reaches the top without either, the matched view itself is returned.
            return row.getParent() instanceof android.widget.AdapterView || row.isClickable() ? row : view;
        }
        // Children are searched in order, so the first match depth-first wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String visibility = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + visibility);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toString(view.getId());
        }
    }
}

package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's content screens. onCreate sets the screen's layout through the no-arg
 * setContentView() hook, makes the layout's toolbar the action bar, shows the up button when the
 * parent screen is reachable, and once the screen is up loads its ads and reports the toolbar
 * colours (-1: no swatch, the screen uses its theme).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached with the up button.
     */
    static class AppHelper {
        public AppHelper() {}

        /** True when the screen names a parent screen of this app; navigationStyle is not used. */
        boolean isReachable(Activity activity, String navigationStyle) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentIntent() != null;
        }
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                    onToolbarSwatchReady(-1, -1);
                }
            }
        });
    }

    /** Sets the screen's content layout; called by onCreate before the screen looks up views. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(resId));
        }
    }

    /** The class names of the parent screens; the first that exists is the up target. */
    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called once the screen is up, to load its ads. */
    public void onDelayedAdLoad() {
        AdLoader.loadInterstitial(this);
    }

    /** Colours for the screen's own controls; -1 when no swatch was taken from the toolbar. */
    protected void onToolbarSwatchReady(int background, int titleTextColor) {
    }

    /** Adds the About item when withAbout is set, then lets the framework show the menu. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withAbout) {
        if (withAbout) {
            inflater.inflate(R.menu.about_options_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = getParentIntent();
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(parent);
            finish();
            return true;
        }
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    return new Intent(this, Class.forName(name));
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
        }
        return null;
    }
}

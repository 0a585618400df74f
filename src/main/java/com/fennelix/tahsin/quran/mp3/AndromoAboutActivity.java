package com.fennelix.tahsin.quran.mp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // add toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // setSupportActionBar has to run before getSupportActionBar below; without a toolbar, the
        // action bar block only runs if the theme supplies one.
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // configure the action bar
        if (getSupportActionBar() != null){
            ActionBar actionBar = getSupportActionBar();
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The about_dialog_title format receives the app name, so the title changes with the
            // app_name resource.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView)findViewById(R.id.app_version);
        if (appVersion != null) {
            // Html.fromHtml parses the formatted string, so any markup in the
            // about_dialog_app_version resource renders as styled text.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersionHelper.getVersionName(this))));
        }

        TextView appDeveloper = (TextView)findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            String developer = "Example Studio";
            // The name is wrapped in bold tags before it is substituted, so fromHtml renders only
            // the name in bold.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + developer + "</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView)findViewById(R.id.build_version);
        if (buildVersion != null) {
            String version = "5.1.2/476";
            // The build string is set as plain text with no HTML parsing, unlike the version and
            // developer lines.
            buildVersion.setText(getString(R.string.about_dialog_build_version, version));
        }

        TextView copyright = (TextView)findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The notice's visibility is computed only in onCreate, so a later analytics change
            // shows only after the activity is recreated.
            if (AnalyticsHelper.isEnabled()) {
                analyticsNotice.setVisibility(View.VISIBLE);
            } else {
                analyticsNotice.setVisibility(View.GONE);
            }
        }

        View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View logo = findViewById(R.id.andromo_logo);
        if (logo != null) {
            logo.setVisibility(View.GONE);
        }

        View banner = findViewById(R.id.andromo_banner);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }

        TextView custom = (TextView)findViewById(R.id.custom_text);
        if (custom != null) {
            custom.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes this screen.
        // The superclass is still called for every item, and its result is returned.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

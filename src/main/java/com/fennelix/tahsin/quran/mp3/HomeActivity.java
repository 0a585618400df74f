/*
 * Builds the home list from SCREENS. Each row's title is the activity's label from the package
 * manager, or the class's simple name when that lookup fails. A tap starts the activity at the
 * same position. The options menu and layout come through the base class's hooks.
 */
package com.fennelix.tahsin.quran.mp3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's home screen: lists the app's screens by their titles and opens the one tapped.
 * Its options menu holds About. It is the parent that R.array.activity_000_classes names.
 */
public class HomeActivity extends AndromoActivity {
    /**
     * The order here is the order of the rows. Click positions index straight into this array, so
     * adding a screen adds a row.
     */
    static final Class<?>[] SCREENS = {
            Audio529232.class,
            Audio530374.class,
            Audio530580.class,
            Custompage865896.class
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        List<String> titles = new ArrayList<>();
        // Titles are added in SCREENS order, so a row's position names the same screen in both
        // lists.
        for (Class<?> screen : SCREENS) {
            titles.add(screenTitle(screen));
        }
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds only the titles, so the position from the click is used
                // directly as the SCREENS index.
                startActivity(new Intent(HomeActivity.this, SCREENS[position]));
            }
        });
    }

    private String screenTitle(Class<?> screen) {
        try {
            return getPackageManager().getActivityInfo(new ComponentName(this, screen), 0)
                    .loadLabel(getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when the class has no entry in the app's manifest; the row then reads, for
            // example, "Audio529232".
            return screen.getSimpleName();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delegates to the base class's three-argument overload, which builds the menu.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    protected void setContentView() {
        // The layout must contain R.id.home_list, which onCreate casts to a ListView.
        setContentView(R.layout.home_main);
    }
}

// Stand-in for the support library's MenuItemCompat under its shrunk names: b(item) expands the
// item's action view (the busy indicator), a(item) collapses it again.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {}

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}

// Stand-in for the support library's FragmentActivity: only the members the app calls, on the
// framework Activity that Robolectric runs.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /** Returns what the screen wants kept across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}

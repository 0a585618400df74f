// Stand-in for the support library's ContextCompat, handed to the framework Context.
package android.support.v4.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

// Stand-in for the support library's MultiDex: on the JVM every class is on one class path, so
// there are no secondary dex files to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {}

    public static void install(Context context) {
    }
}

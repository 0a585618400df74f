// Stand-in for the support library's ActionBar under the shrunk names the app calls, each handed to
// the framework ActionBar: a() show, b() themed context, a(boolean) home as up, b(boolean) home
// button enabled, c(boolean) show home, a(CharSequence) title.
package android.support.v7.app;

import android.content.Context;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a() {
        actionBar.show();
    }

    public Context b() {
        return actionBar.getThemedContext();
    }

    public void a(boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void c(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }
}

package com.fennelix.tahsin.quran.mp3;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * What the audio screens' tests do as a user would: long-press a row for its context menu, tap a
 * view, read a text; and the saved playlist a screen loads, with its web tracks on this machine.
 */
final class AudioScreens {
    private AudioScreens() {}

    /** Saves the playlist where its screen's manager loads it, with its web tracks served here. */
    static void savePlaylist(Playlist playlist, String filename, TestServer server) throws IOException {
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item.type == AudioItem.Type.REMOTE) {
                item.url = server.url("/track.mp3");
            } else if (item.type.isLiveStream()) {
                item.url = server.url("/live");
            }
        }
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), filename);
    }

    static View row(Activity screen, int index) {
        ListView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    /** The row's context menu entry with that title, or null. */
    static MenuItem contextItem(Activity screen, int index, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

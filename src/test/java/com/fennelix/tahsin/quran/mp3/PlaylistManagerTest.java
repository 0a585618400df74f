/*
 * Drives the playlist IntentService under Robolectric with EXPAND, SAVE, LOAD and CANCEL intents
 * and checks three results: the static current playlist read through getCurrentPlaylist, the JSON
 * file in the app's private storage, and the local broadcasts sent on the way. Before each test a
 * receiver turns every broadcast into a short string in broadcasts. Each call to handle runs one
 * intent to completion and then idles the main looper, since LocalBroadcastManager delivers there,
 * and the tests compare the whole list in order. Tests set the shared current playlist with
 * setCurrentPlaylist before sending an intent, so results depend on that call coming first.
 */
package com.fennelix.tahsin.quran.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are PREFIX plus "action." or "broadcast." plus the name, e.g. PREFIX +
     * "broadcast.PLAYLIST_SAVED".
     */
    private static final String PREFIX = "com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.";
    private static final String EXTRA = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.";
    private static final String FILE = "Audio529232_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Intents that carry categories match only when the filter lists each of them, so this
        // lets broadcasts sent with CATEGORY_DEFAULT through; intents without categories match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the prefix and appends the status if there is one, so PREFIX +
                // "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is recorded as
                // "PLAYLIST_NOT_LOADED STALE".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    private Audio529232_PlaylistManager handle(Intent intent) {
        Audio529232_PlaylistManager manager = Robolectric.buildIntentService(Audio529232_PlaylistManager.class, intent)
                .create().handleIntent().get();
        // Broadcasts are posted to the main looper, so without this the receiver would not yet
        // have run when the test asserts.
        ShadowLooper.idleMainLooper();
        return manager;
    }

    /**
     * SAVE_AFTER_EXPANDING is true, which is why expanding is expected to broadcast PLAYLIST_SAVED
     * right after PLAYLIST_EXPANDED and leave FILE on disk.
     */
    private static Intent expandIntent(Context context) {
        return new Intent(PREFIX + "action.EXPAND", null, context, Audio529232_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio529232_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio529232_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio529232_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio529232_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A playlist with key, id and modes but no tracks; expansion fills it from the resource
     * arrays, and the cancel test expects it to stay at size 0.
     */
    private static Playlist emptyPlaylist(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.playlistKey = "Audio529232/playlist_969675_622955_529232";
        builder.playlistId = "com.fennelix.tahsin.quran.mp3.Audio529232";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() {
        Audio529232_PlaylistManager.setCurrentPlaylist(emptyPlaylist(context));
        handle(expandIntent(context));

        Playlist expanded = Audio529232_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Al-Ikhlas", expanded.getItem(2).title);
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertEquals("Audio529232", expanded.audioFolder);
        assertTrue(expanded.isSame(emptyPlaylist(context)));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio529232_PlaylistManager.loadStatus(RuntimeEnvironment.getApplication()));
        assertTrue(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aSavedPlaylistLoadsBackTheSame() {
        Playlist saved = AudioServiceTest.playlist529232();
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.setCurrentIndex(2);
        Audio529232_PlaylistManager.setCurrentPlaylist(saved);
        handle(new Intent(PREFIX + "action.SAVE", null, context, Audio529232_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));

        // Clearing the current playlist makes sure the one checked below comes from the file, not
        // from the object that was saved.
        Audio529232_PlaylistManager.setCurrentPlaylist(null);
        handle(new Intent(PREFIX + "action.LOAD", null, context, Audio529232_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
        Playlist loaded = Audio529232_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSame(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Audio529232", loaded.audioFolder);
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        // After a load the stored status is FRESH, where after an expansion and save it is SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio529232_PlaylistManager.loadStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aMissingOrOldOrUnreadableFileIsNotLoaded() throws Exception {
        // A load limited to one day (86,400,000 ms) of a file that does not exist reports
        // NOT_FOUND.
        handle(Audio529232_PlaylistManager.createLoadIntent(context, "missing.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));

        Audio529232_PlaylistManager.setCurrentPlaylist(AudioServiceTest.playlist529232());
        handle(new Intent(PREFIX + "action.SAVE", null, context, Audio529232_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved file by two days, twice the one-day limit used above.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The expected list shows this plain LOAD intent, which has no MAX_AGE_MILLISECS,
        // rejecting the two-day-old file as STALE, while the intent from createLoadIntent on the
        // next line loads it.
        handle(new Intent(PREFIX + "action.LOAD", null, context, Audio529232_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
        handle(Audio529232_PlaylistManager.createLoadIntent(context, FILE));

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Unparseable content makes the next load report ERROR_LOADING.
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        handle(Audio529232_PlaylistManager.createLoadIntent(context, FILE));

        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
    }

    @Test
    public void cancelStopsAnExpansion() {
        Audio529232_PlaylistManager.setCurrentPlaylist(emptyPlaylist(context));
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, context, Audio529232_PlaylistManager.class);
        // The service is created without handleIntent so the cancel reaches it through
        // onStartCommand first, and the expansion is then run directly on this thread.
        Audio529232_PlaylistManager manager = Robolectric.buildIntentService(Audio529232_PlaylistManager.class, cancel).create().get();
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(expandIntent(context));
        ShadowLooper.idleMainLooper();

        assertEquals(0, Audio529232_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("ERROR CANCELLED_EXPANDING", broadcasts.get(0));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertFalse(context.getFileStreamPath(FILE).exists());
    }
}

/*
 * Shared Robolectric tests for one audio screen, subclassed once per screen with its class and its
 * resource name. Before each test a local server is started and the audio service is hosted with
 * its bindings served. The cache map is cleared, and the screen's playlist, built from its
 * resource arrays, is saved to its playlist file with the remote track pointing at the server.
 * Each test then opens the screen the way a user does, by tapping its row on the home screen. The
 * tests check playback, modes, track info dialogs, ringtone setting, sharing and the save/delete
 * cycle, with host.settle running queued service work between steps. Row 0 is a bundled asset, row
 * 2 a remote track and row 3 a live stream.
 */
package com.fennelix.tahsin.quran.mp3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static com.fennelix.tahsin.quran.mp3.AudioScreens.contextItem;
import static com.fennelix.tahsin.quran.mp3.AudioScreens.tap;
import static com.fennelix.tahsin.quran.mp3.AudioScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of an audio screen, as a user does them from the app's start; each screen's test names
 * the screen, its resources and its files.
 */
public abstract class AudioScreenTest {
    private TestServer server;
    private ServiceHost host;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    private AudioService audio;
    /**
     * The track titles as the resources list them, indexed like the rows.
     */
    private String[] titles;

    abstract Class<? extends AndromoActivity> screenClass();

    /** The screen's name as its resources and files use it, such as "Audio529232". */
    abstract String name();

    /**
     * Looks a resource up by the screen's name plus a suffix: Audio529232 with _track_titles gives
     * Audio529232_track_titles. getIdentifier returns 0 when there is none.
     */
    private int resource(String type, String suffix) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getIdentifier(name() + suffix, type, context.getPackageName());
    }

    /** The screen's playlist as it builds it from its resource arrays. */
    Playlist resourcePlaylist() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(context);
        // substring(5) drops the five letters of Audio, so Audio529232 gives a key ending in
        // 529232.
        builder.playlistKey = name() + "/playlist_969675_622955_" + name().substring(5);
        builder.playlistId = screenClass().getName();
        return builder.fromResources(context, resource("array", "_track_files"), resource("array", "_track_titles"),
                resource("array", "_track_descriptions"), resource("array", "_track_types")).build();
    }

    private AudioItem listItem(int index) {
        // The list view keeps the recycler id but holds an AudioListAdapter, and index is a list
        // position.
        return ((AudioListAdapter) ((android.widget.ListView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    @Before
    public void openScreen() throws Exception {
        server = new TestServer();
        // The player's tracks are given a length of one minute, which the 1:00 total below shows.
        AudioServiceTest.oneMinuteTracks();
        // Clears any cache map held in memory so the screen loads its cache state afresh.
        AudioCacheService.putMap(AudioCacheMap.CACHE_FILE, null);
        // serveBindings lets the screen bind to the hosted services. audio is the hosted
        // AudioService that the tests query.
        host = new ServiceHost().serveBindings();
        audio = host.get(AudioService.class);
        // The playlist is written before the screen opens, so the screen lists this saved file
        // rather than building the list itself.
        AudioScreens.savePlaylist(resourcePlaylist(), name() + "_playlist.json", server);
        titles = RuntimeEnvironment.getApplication().getResources().getStringArray(resource("array", "_track_titles"));
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(screenClass(), intent).setup();
        screen = controller.get();
        // settle lets the screen's bindings and queued loading finish before the test looks at it.
        host.settle();
    }

    private void open() {
        open(AppStartTest.intentFromHome(screenClass()));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private String string(int id) {
        return screen.getString(id);
    }

    @Test
    public void theScreenListsItsSavedPlaylistAndRefreshBuildsItAgain() {
        open();
        assertEquals(titles[0], text(screen, R.id.row_title));
        assertEquals(titles.length, ((android.widget.ListView) screen.findViewById(R.id.recycler)).getAdapter().getCount());
        // Row 2 comes from the saved file, so it points at the test server.
        assertEquals(server.url("/track.mp3"), listItem(2).url);

        // Refresh rebuilds the list from the resource arrays, which replaces the server address
        // with the resource one, and the playlist file is still there afterwards.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        host.settle();
        assertEquals(resourcePlaylist().getUrl(2), listItem(2).url);
        assertTrue(screen.getFileStreamPath(name() + "_playlist.json").exists());
    }

    @Test
    public void aTappedTrackPlaysAndThePlayerFollows() {
        open();
        AudioScreens.row(screen, 0).performClick();
        host.settle();
        assertEquals(titles[0], text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        // While a track plays the play button is hidden. It comes back on pause and on stop.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(AudioScreens.row(screen, 0).isActivated());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user seek to 30000 ms moves the player to 30 seconds, and the current time then reads
        // 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30, audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(screen, R.id.time_current));

        tap(screen, R.id.pause);
        host.settle();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: its visibility after one interval differs from
        // its visibility after the next.
        ShadowLooper.idleMainLooper(BlinkController.INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        int blinked = screen.findViewById(R.id.time_current).getVisibility();
        ShadowLooper.idleMainLooper(BlinkController.INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(blinked != screen.findViewById(R.id.time_current).getVisibility());

        tap(screen, R.id.next);
        host.settle();
        assertEquals(titles[1], text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        host.settle();
        // prev goes back to track 0, which is checked on the player rather than on the screen.
        assertEquals(titles[0], audio.getNowPlayingText());

        tap(screen, R.id.stop);
        host.settle();
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack names a row index, so 1 starts the second track as the screen opens.
        open(AppStartTest.intentFromHome(screenClass()).putExtra("AutoPlayTrack", 1));
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatToggleAndReachThePlayer() {
        open();
        // Each tap toggles shuffle and shows a toast naming the new state.
        tap(screen, R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        tap(screen, R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        assertEquals(string(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // The menu sets ALL_TRACKS. After the screen is destroyed and opened again, the mode is
        // still held by the player.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void theModeIndicatorsTintShowsTheMode() {
        open();
        android.widget.ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        android.graphics.ColorFilter off = shuffle.getColorFilter();
        tap(screen, R.id.indicator_shuffle);
        assertNotEquals(off, shuffle.getColorFilter());

        android.widget.ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        off = repeat.getColorFilter();
        tap(screen, R.id.indicator_repeat);
        // Two taps reach ALL_TRACKS, whose tint must differ from the tint for OFF.
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertNotEquals(off, repeat.getColorFilter());
    }

    private Dialog trackInfo(int row) {
        // The context menu item is found by its title for the given row. The dialog it opens is
        // read once the lookup has settled.
        screen.onContextItemSelected(contextItem(screen, row, string(R.string.audio_context_menu_track_info)));
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() {
        // The retriever shadow returns this artist for the server track's URL, and the other tags
        // stay unset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(server.url("/track.mp3")),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mishary Alafasy");
        open();
        Dialog remote = trackInfo(2);
        assertEquals(titles[2], ((android.widget.TextView) remote.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Mishary Alafasy", ((android.widget.TextView) remote.findViewById(R.id.artist_text)).getText().toString());
        // An empty album tag hides its line rather than showing a blank one.
        assertEquals(View.GONE, remote.findViewById(R.id.album_text).getVisibility());
        remote.dismiss();
        // Robolectric prepares a managed dialog only when it creates it, so the next one is made anew.
        screen.removeDialog(2);

        // Row 3 is a live stream, so its info comes from the stream's status page served by the
        // test server.
        Dialog live = trackInfo(3);

        String status = ((android.widget.TextView) live.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(string(R.string.metadata_status_online)));
        // The status text carries the page's listener counts: 12 in all and 9 unique.
        assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
        assertTrue(((android.widget.TextView) live.findViewById(R.id.title_text)).getText().toString().endsWith("Al-Mulk"));
    }

    @Test
    public void aFailedStreamLookupGivesItsToastAndTheNextOpensWithoutOne() {
        open();
        // Pointing the live row at /bad makes the status lookup fail.
        listItem(3).url = server.url("/bad");
        trackInfo(3);
        assertEquals(string(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The screen no longer holds its progress dialog (3); Robolectric's removeDialog dismisses nothing.
        assertNull(shadowOf(screen).getDialogById(3));

        // The failed page kept the stream's address, so the next look skips the lookup.
        Dialog info = trackInfo(3);
        assertTrue(info.isShowing());
        assertEquals(titles[3], ((android.widget.TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aLookupShownAgainBeforeTheListHasLoadedEnds() {
        open();
        // The asset's lookup is still running when the screen is turned.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        screen.onContextItemSelected(contextItem(screen, 0, string(R.string.audio_context_menu_track_info)));
        // The executor is restored to run tasks inline, so the recreated screen's work completes
        // inside settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        screen = controller.get();
        // The system shows the saved progress dialog again; Robolectric leaves that to the host.
        screen.showDialog(3);
        host.settle();
        // The progress dialog shown again must close even though its original lookup never
        // finished, and the list must still load.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(titles[0], text(screen, R.id.row_title));
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app, which governs whether the app may change
        // the default system sounds.
        android.app.AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(android.app.AppOpsManager.class);
        shadowOf(ops).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    @Test
    public void aTrackIsSetAsNotificationSoundAfterBothPermissions() {
        // With the op refused, asking for a notification sound first shows a dialog. Its positive
        // button opens the system's write-settings page for a result.
        writeSettings(android.app.AppOpsManager.MODE_ERRORED);
        open();
        screen.onContextItemSelected(contextItem(screen, 0, string(R.string.audio_context_menu_notification_sound)));
        AlertDialog writeSettings = (AlertDialog) ShadowDialog.getLatestDialog();
        writeSettings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
        // The settings page returns with the op now allowed, and the storage permission is granted
        // under request code 2.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // External storage is not mounted yet, so the screen refuses with a toast that names the
        // sound type.
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, string(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Once storage is mounted, the same request runs through to the ringtone service and the
        // notification default is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onContextItemSelected(contextItem(screen, 0, string(R.string.audio_context_menu_notification_sound)));
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        screen.onContextItemSelected(contextItem(screen, 3, string(R.string.audio_context_menu_alarm_sound)));
        // A live stream cannot be set as an alarm sound, and a toast says so.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, string(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() {
        open();
        screen.onContextItemSelected(contextItem(screen, 2, string(R.string.audio_context_menu_share)));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is "Listening to", then the title, a space and the track URL.
        assertEquals("Listening to " + titles[2] + " " + server.url("/track.mp3"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRemoteTrackIsSavedPlayedFromTheSavedFileAndDeleted() {
        open();
        // Row 0, a bundled asset, offers no Save item.
        assertNull(contextItem(screen, 0, string(R.string.audio_context_menu_save)));
        screen.onContextItemSelected(contextItem(screen, 2, string(R.string.audio_context_menu_save)));
        host.settle();
        // Saving a remote track also plays it, from the saved file rather than as a stream.
        assertTrue(audio.isPlaying());
        assertEquals(titles[2], audio.getNowPlayingText());
        assertFalse(audio.isStreaming());
        File saved = AudioCacheMap.getSavedFile(server.url("/track.mp3"));
        assertNotNull(saved);

        // While the track plays, its row's menu offers Pause.
        assertNotNull(contextItem(screen, 2, string(R.string.audio_context_menu_pause)));
        // Delete removes the saved file, and the row offers Save again.
        screen.onContextItemSelected(contextItem(screen, 2, string(R.string.audio_context_menu_delete)));
        host.settle();
        assertFalse(saved.exists());
        assertNotNull(contextItem(screen, 2, string(R.string.audio_context_menu_save)));
    }

    @Test
    public void aTrackSavedWhileItsListIsGonePlaysOnceTheListIsBuiltAgain() {
        open();
        // The player is moved to another list, and this screen's playlist file is deleted, before
        // the save.
        Playlist.Builder other = new Playlist.Builder(screen);
        other.playlistId = "other";
        audio.setPlaylist(other.build());
        assertTrue(screen.deleteFile(name() + "_playlist.json"));
        screen.onContextItemSelected(contextItem(screen, 2, string(R.string.audio_context_menu_save)));
        host.settle();
        // The save still ends with this track playing, even with the player on another list and
        // the playlist file gone.
        assertTrue(audio.isPlaying());
        assertEquals(titles[2], audio.getNowPlayingText());
    }

    @Test
    public void theCacheEntriesFollowTheSavedFilesWhenTheScreenComesUp() throws Exception {
        String url = server.url("/track.mp3");
        // A cache map with track.mp3 marked DOWNLOADED, and that file written where the map
        // expects it.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilename(url, "track.mp3");
        map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        File file = new File(map.getFilePath(url));
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), TestServer.TRACK);
        // The cache file as an earlier screen of this process loaded it.
        AudioCacheService.putMap(AudioCacheMap.CACHE_FILE, map);
        open();
        // The saved file is found, so row 2 offers Delete.
        assertNotNull(contextItem(screen, 2, string(R.string.audio_context_menu_delete)));

        // The saved file goes while the screen is away: it offers Save again when it comes back.
        controller.pause().stop().destroy();
        // Reopening checks the entry against the disk, not only against the status held in memory.
        assertTrue(file.delete());
        open();
        assertNotNull(contextItem(screen, 2, string(R.string.audio_context_menu_save)));
    }

    @Test
    public void withoutAPlaylistNextGivesItsToast() {
        // Unlike open, no host.settle runs before next is tapped, and the screen answers with the
        // no-playlist toast.
        controller = Robolectric.buildActivity(screenClass(), AppStartTest.intentFromHome(screenClass())).setup();
        tap(controller.get(), R.id.next);
        assertEquals(controller.get().getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}

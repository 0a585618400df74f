package com.fennelix.tahsin.quran.mp3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static com.fennelix.tahsin.quran.mp3.AudioScreens.contextItem;
import static com.fennelix.tahsin.quran.mp3.AudioScreens.tap;
import static com.fennelix.tahsin.quran.mp3.AudioScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio529232Test {
    private TestServer server;
    private ServiceHost host;
    private ActivityController<Audio529232> controller;
    private Audio529232 screen;
    private AudioService audio;

    @Before
    public void openScreen() throws Exception {
        server = new TestServer();
        AudioServiceTest.oneMinuteTracks();
        AudioCacheService.putMap(AudioCacheMap.CACHE_FILE, null);
        host = new ServiceHost().serveBindings();
        audio = host.get(AudioService.class);
        AudioScreens.savePlaylist(AudioServiceTest.playlist529232(), "Audio529232_playlist.json", server);
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio529232.class, intent).setup();
        screen = controller.get();
        host.settle();
    }

    private void open() {
        open(AppStartTest.intentFromHome(Audio529232.class));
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
        assertEquals("Al-Fatihah", text(screen, R.id.row_title));
        assertEquals(4, screen.recyclerView.getAdapter().getCount());
        assertEquals(server.url("/track.mp3"), ((AudioListAdapter) screen.recyclerView.getAdapter()).getItem(2).url);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        host.settle();
        assertEquals("https://audio.example.com/tahsin/al-ikhlas.mp3",
                ((AudioListAdapter) screen.recyclerView.getAdapter()).getItem(2).url);
        assertEquals(PlaylistStatus.SAVED, Audio529232_PlaylistManager.loadStatus(screen));
    }

    @Test
    public void aTappedTrackPlaysAndThePlayerFollows() {
        open();
        AudioScreens.row(screen, 0).performClick();
        host.settle();
        assertEquals("Al-Fatihah", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(AudioScreens.row(screen, 0).isActivated());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30, audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(screen, R.id.time_current));

        tap(screen, R.id.pause);
        host.settle();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(BlinkController.INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        int blinked = screen.findViewById(R.id.time_current).getVisibility();
        ShadowLooper.idleMainLooper(BlinkController.INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(blinked != screen.findViewById(R.id.time_current).getVisibility());

        tap(screen, R.id.next);
        host.settle();
        assertEquals("An-Nas", text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        host.settle();
        assertEquals("Al-Fatihah", audio.getNowPlayingText());

        tap(screen, R.id.stop);
        host.settle();
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        open(AppStartTest.intentFromHome(Audio529232.class).putExtra("AutoPlayTrack", 1));
        assertTrue(audio.isPlaying());
        assertEquals("An-Nas", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatToggleAndReachThePlayer() {
        open();
        tap(screen, R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        tap(screen, R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        assertEquals(string(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    private Dialog trackInfo(int row) {
        screen.onContextItemSelected(contextItem(screen, row, string(R.string.audio_context_menu_track_info)));
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(server.url("/track.mp3")),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mishary Alafasy");
        open();
        Dialog remote = trackInfo(2);
        assertEquals("Al-Ikhlas", ((android.widget.TextView) remote.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Mishary Alafasy", ((android.widget.TextView) remote.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, remote.findViewById(R.id.album_text).getVisibility());
        remote.dismiss();
        // Robolectric prepares a managed dialog only when it creates it, so the next one is made anew.
        screen.removeDialog(2);

        Dialog live = trackInfo(3);

        String status = ((android.widget.TextView) live.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(string(R.string.metadata_status_online)));
        assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
        assertTrue(((android.widget.TextView) live.findViewById(R.id.title_text)).getText().toString().endsWith("Al-Mulk"));
    }

    private void writeSettings(int mode) {
        android.app.AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(android.app.AppOpsManager.class);
        shadowOf(ops).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    @Test
    public void aTrackIsSetAsNotificationSoundAfterBothPermissions() {
        writeSettings(android.app.AppOpsManager.MODE_ERRORED);
        open();
        screen.onContextItemSelected(contextItem(screen, 0, string(R.string.audio_context_menu_notification_sound)));
        AlertDialog writeSettings = (AlertDialog) ShadowDialog.getLatestDialog();
        writeSettings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, string(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onContextItemSelected(contextItem(screen, 0, string(R.string.audio_context_menu_notification_sound)));
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        screen.onContextItemSelected(contextItem(screen, 3, string(R.string.audio_context_menu_alarm_sound)));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, string(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() {
        open();
        screen.onContextItemSelected(contextItem(screen, 2, string(R.string.audio_context_menu_share)));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Al-Ikhlas " + server.url("/track.mp3"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRemoteTrackIsSavedPlayedFromTheSavedFileAndDeleted() {
        open();
        assertNull(contextItem(screen, 0, string(R.string.audio_context_menu_save)));
        screen.onContextItemSelected(contextItem(screen, 2, string(R.string.audio_context_menu_save)));
        host.settle();
        assertTrue(audio.isPlaying());
        assertEquals("Al-Ikhlas", audio.getNowPlayingText());
        assertFalse(audio.isStreaming());
        File saved = AudioCacheMap.getSavedFile(server.url("/track.mp3"));
        assertNotNull(saved);

        assertNotNull(contextItem(screen, 2, string(R.string.audio_context_menu_pause)));
        screen.onContextItemSelected(contextItem(screen, 2, string(R.string.audio_context_menu_delete)));
        host.settle();
        assertFalse(saved.exists());
        assertNotNull(contextItem(screen, 2, string(R.string.audio_context_menu_save)));
    }

    @Test
    public void withoutAPlaylistNextGivesItsToast() {
        controller = Robolectric.buildActivity(Audio529232.class, AppStartTest.intentFromHome(Audio529232.class)).setup();
        tap(controller.get(), R.id.next);
        assertEquals(controller.get().getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}

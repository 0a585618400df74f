/*
 * Drives AudioService through start commands under Robolectric and checks its player state,
 * foreground notification and broadcasts. Setup creates the service, binds it by calling onBind
 * directly, and registers a local receiver that appends each state and each now-playing text, in
 * arrival order, to the lists the tests assert on. send runs one command and then idles the main
 * looper, so posted callbacks and broadcasts land before the next check.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Duration every shadow player reports; finishTrack idles one millisecond past it so the
     * track's completion fires.
     */
    static final int TRACK_MILLIS = 60000;

    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    /** The host's part: every source decodes as a one-minute track. */
    static void oneMinuteTracks() {
        // The provider ignores the source and gives a 60000 ms duration with no preparation delay,
        // so prepare completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /**
     * Builds the test playlist from parallel resource arrays of files, titles, descriptions and
     * types; the tests expect Al-Fatihah at index 0, An-Nas at 1, and 3 as the last index, since
     * ALL_TRACKS wraps from it to 0.
     */
    static Playlist playlist529232() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.playlistKey = "Audio529232/playlist_969675_622955_529232";
        builder.playlistId = "com.fennelix.tahsin.quran.mp3.Audio529232";
        return builder.fromResources(context, R.array.Audio529232_track_files, R.array.Audio529232_track_titles,
                R.array.Audio529232_track_descriptions, R.array.Audio529232_track_types).build();
    }

    @Before
    public void bindService() {
        oneMinuteTracks();
        controller = Robolectric.buildService(AudioService.class).create();
        // The binder hands out the running instance, so tests call AudioService methods on it
        // directly.
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(AudioService.ACTION_START));
        service = (AudioService) binder.service.get();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                } else {
                    texts.add(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
                }
            }
        }, filter);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // A negative index sends no track extra, leaving the choice of track to the service.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Local broadcasts and player callbacks are posted to the main looper; without idling,
        // states and texts would still be empty here.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void transportActionsDriveThePlayerAndAreBroadcast() {
        service.setPlaylist(playlist529232());
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Al-Fatihah", service.getNowPlayingText());
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertEquals("Al-Fatihah", shadowOf(service).getLastForegroundNotification().extras
                .getString(android.app.Notification.EXTRA_TITLE));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());

        send(service.getNextAction(), -1);
        assertEquals("An-Nas", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getDuration());

        // Traced: play gives Preparing then Playing, pause gives Paused, play on the paused track
        // resumes with Playing alone, next and previous each prepare and play, stop gives Stopped;
        // texts change only on a new track or on stop, which clears the text to empty.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), states);
        assertEquals(List.of("Al-Fatihah", "An-Nas", "Al-Fatihah", ""), texts);
    }

    @Test
    public void playWithNoCurrentTrackPlaysTheFirst() {
        service.setPlaylist(playlist529232());
        // Sent without send and without idling, so the title and index are checked as the command
        // sets them, before prepare completes; -1 means no track was chosen.
        controller.withIntent(new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, -1)).startCommand(0, 1);
        assertEquals("Al-Fatihah", service.getNowPlayingText());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    private void finishTrack() {
        // Idling 60001 ms passes the end of the one-minute track so the player's completion runs.
        ShadowLooper.idleMainLooper(TRACK_MILLIS + 1, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aTrackThatEndsMovesOnByTheRepeatMode() {
        Playlist playlist = playlist529232();
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        finishTrack();
        // ALL_TRACKS wraps from the last index, 3, back to 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        finishTrack();
        // OFF at the last track stops playback and clears the current index to -1.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeRepeating() {
        Playlist playlist = playlist529232();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Shuffling after choosing index 2 keeps it first in the order, which the first seen entry
        // checks.
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            seen.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        assertEquals(2, (int) seen.get(0));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(seen.containsAll(List.of(0, 1, 2, 3)));

        // From the wrapped start, previous steps back to the last track of the shuffled order,
        // seen.get(3).
        playlist.previous();
        assertEquals(seen.get(3), Integer.valueOf(playlist.getCurrentIndex()));
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(0);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // In sequential order with repeat OFF, previous at index 0 stays at 0 instead of wrapping.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistWaitsForItsLoad() {
        Context context = RuntimeEnvironment.getApplication();
        Intent load = new Intent(context, Audio529232_PlaylistManager.class).setAction("load");
        // The play names the playlist id and carries a PendingIntent that asks the manager to load
        // it.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "com.fennelix.tahsin.quran.mp3.Audio529232")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // The service holds no such playlist yet, so it fires the load intent and stays stopped
        // instead of playing.
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Delivering the loaded playlist lets the held request run, playing index 1, An-Nas, once
        // the looper idles.
        AudioService.onPlaylistLoaded(playlist529232());
        ShadowLooper.idleMainLooper();
        assertEquals("An-Nas", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}

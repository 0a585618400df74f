/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a mini player made of a seek bar, time labels, play/pause, previous/next and
 * shuffle/repeat indicators. The playlist is either built straight from resource arrays or loaded,
 * expanded and saved by Audio530374_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. A second bound AudioCacheService keeps per-URL download
 * state, and CacheSyncTask reconciles those entries with files on disk and with what the player is
 * doing. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them in turn. Each row's context menu offers playback, caching, sharing, a track
 * info dialog and setting the track as a ringtone, notification or alarm sound after the needed
 * permissions are granted.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is passed as the button click listener and as the adapter's row click and
 * row context-menu listener, so every list and control event lands in the methods below.
 */
public class Audio530374 extends AndromoActivity implements View.OnClickListener,
                                                            AudioListAdapter.ItemClickListener,
                                                            AudioListAdapter.ItemContextMenuListener {
    protected
    RecyclerView recyclerView;

    protected
    LinearLayoutManager layoutManager;

    /**
     * -1 marks the value as unset; onCreate replaces it with ThemeHelper.getStationId, and it is
     * later passed to getStationName for the default share text.
     */
    int accentColor = -1;

    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
     * number doubles as the runtime permission request code, so onRequestPermissionsResult can map
     * a result back to a type.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row the pending sound request applies to, or -1; set and cleared together with
     * pendingPermissionRequest.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept across recreation; comparing it with the no_track
     * string decides whether the title may be overwritten.
     */
    private String statusText;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for play/pause, previous/next and the time labels; applyThemeColors sets it during
     * onCreate and again when the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off; derived from primaryColor in
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; with serviceStarted it
     * keeps onStart from binding the player twice.
     */
    private boolean serviceBound = false;
    /**
     * True once bindService has been called for the player, even before the connection arrives, so
     * onStop knows an unbind is due.
     */
    private boolean serviceStarted = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist the manager must expand, rather than one
     * built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or player connection starts track 0 if the player is
     * stopped, or paused on another playlist; both places clear it afterwards.
     */
    private boolean refreshPending;
    /**
     * Set when the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts the animation then.
     */
    private boolean progressWhenReady;

    /**
     * Mirrors the cache connection; cleared with trackLoader on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Root of the inflated track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    private AudioService audioService;
    /**
     * The one running reconciliation task; startCacheTask cancels the old one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    private CacheApi trackLoader;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Next visibility of the elapsed time label; flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the UI thread, so runnables posted to it touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.AppHelper parentReachability = new AndromoActivity.AppHelper();
    private static boolean initialized = true;

    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling, and
     * saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description, restored after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what onPrepareDialog shows; an empty or null value hides that
     * field together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track to start when the player connects or the list refreshes, taken from
     * AUTO_PLAY_TRACK_EXTRA; -1 means none and it is reset to -1 once consumed.
     */
    private int autoPlayTrackIndex = -1;
    private MenuItem refreshMenuItem;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and parcelled
     * across recreation so the lookup can restart.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup for gettingTrackInfo; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml to skip a live stream query; volatile so a write made on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadStatusUrl;

    /**
     * Player connection; it reconciles the activity's playlist with the one the service already
     * holds and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Later steps still check audioService for null before using it.
            audioService = (AudioService) ((LocalBinder) binder).service.get();
            serviceBound = true;
            // Refreshes seek bar, times, title and buttons from the service as soon as it is
            // bound.
            updatePlayerUi();
            // If the service is paused on this same playlist, the elapsed time label starts
            // blinking straight away.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no playlist receives this one without starting playback.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playTrack = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // For the same playlist the service's instance is adopted, so the list shows
                    // the service's current index and state instead of a stale copy.
                    if (playlist.isSame(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.playTrack = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((AudioListAdapter)adapter).setPlaylist(activePlaylist);
                        }
                    }
                }

                // A pending auto-play index wins over refreshPending, and plays by refreshList's
                // rule. Both flags are cleared so that refreshList does not start the track a
                // second time.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators come from the stored modes, which win over whatever the service or
            // playlist holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Cache connection; once bound, the shared cache file is selected and a reconciliation pass
     * runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheBound = true;
            // The sync task starts last, after both calls on the cache service have returned, so
            // it reads entries from the file just selected and merged.
            audioCacheService.switchTo(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(Audio530374_CACHE_FILENAME);
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // trackLoader is dropped with the connection.
            trackLoader = null;
        }
    };

    /**
     * Plays a row: the playlist's current index moves first, then the item is taken from the
     * adapter. Nothing is sent unless both the item and audioService exist, so before the first
     * connection only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playTrack = 0;
                audioService.setAutoPlay(false);
                // The play intent is built from the service's own action and class and carries the
                // row index; startService delivers it even while a bind is pending.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached view makes the next updatePlayerUi treat the title as
                // missing and replace it with the service's now playing text.
                titleView = null;
                // When not bound yet the same intent is used to bind, and onServiceConnected
                // refreshes the UI; when already bound the UI is refreshed here.
                if (!serviceBound) {
                    serviceStarted = true;
                    boolean bound = bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position and, once a service is
     * bound, runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                                                           playlist,
                                                           R.layout.audio_list_row_audio530374));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position written by savePosition into the activity's own preferences; 0 when none
        // was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without both a playlist and a service, autoPlayTrackIndex and refreshPending are left
        // for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {                            // When track index is specified
                boolean isActivePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()) {                       // Start playing if the player is stopped
                    playTrack(autoPlayTrackIndex);
                }
                else if (audioService.isPaused() && !isActivePlaylist) {  // Start playing if track is paused and playlist
                                                                          // is not active
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {                                                    // When track index is not specified
                // With no index and nothing pending there is nothing to start.
                if (!refreshPending) return;
                boolean isActivePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()) {                       // Start playing if the player is stopped
                    playTrack(0);
                }
                else if (audioService.isPaused() && !isActivePlaylist) {  // Start playing if track is paused and playlist
                                                                          // is not active
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id names
     * the action, so onContextItemSelected can find both; for example Share on row 5 is added as
     * group 4, id 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The info entry is only offered when the row has an item to describe.
                contextMenu.add(CONTEXT_GROUP_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone-capable device, checked again in
            // setTrackAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(CONTEXT_GROUP_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(CONTEXT_GROUP_NOTIFICATION, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(CONTEXT_GROUP_ALARM, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(CONTEXT_GROUP_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
            }
            // Playback and cache entries for the row's state; their handlers act on these states.
            boolean current = audioService != null && playlist.isSame(audioService.getPlaylist())
                    && playlist.isCurrentItem(itemPosition) && !audioService.isStopped();
            if (current && audioService.isPlaying()) {
                contextMenu.add(CONTEXT_GROUP_PAUSE, itemPosition, 0, R.string.audio_context_menu_pause);
            } else if (current && audioService.isPaused()) {
                contextMenu.add(CONTEXT_GROUP_STREAM, itemPosition, 0, R.string.audio_context_menu_resume);
            } else {
                contextMenu.add(CONTEXT_GROUP_PLAY, itemPosition, 0, R.string.audio_context_menu_play);
            }
            // Without a bound cache service or an item, an empty CacheItem stands in so the
            // progress and state checks below still work.
            CacheItem cacheItem = audioCacheService != null && item != null ? audioCacheService.getItem(item.url) : CacheItem.empty();
            if (current) {
                contextMenu.add(CONTEXT_GROUP_STOP, itemPosition, 0, R.string.audio_context_menu_stop);
            }
            // Clearing the resume point is offered for the playing row and for any row with stored
            // progress above zero.
            if (current || cacheItem.progress > 0) {
                contextMenu.add(CONTEXT_GROUP_RESET_POSITION, itemPosition, 0, R.string.audio_context_menu_clear_resume);
            }
            // Cache entries depend on the row's cache state: stop a queued or running download,
            // delete a cached file, or offer save-and-play and queue.
            if (audioCacheService != null && item != null && item.isCacheable()) {
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(CONTEXT_GROUP_UNQUEUE, itemPosition, 0, R.string.audio_context_menu_stop_download);
                } else if (audioCacheService.isCached(item.url)) {
                    contextMenu.add(CONTEXT_GROUP_UNCACHE, itemPosition, 0, R.string.audio_context_menu_delete);
                } else {
                    contextMenu.add(CONTEXT_GROUP_CACHE_AND_PLAY, itemPosition, 0, R.string.audio_context_menu_save);
                    contextMenu.add(CONTEXT_GROUP_CACHE, itemPosition, 0, R.string.audio_context_menu_queue);
                }
            }
        }
    }

    /**
     * Acts on a context menu choice, taking the row from the item id and the action from the group
     * id; -1 as item id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuIndex = menuItem.getItemId();
        if (menuIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        AudioItem item;
        switch (groupId) {
            // 1, 2 and 3 are the sound type codes used by handleSoundPermission and by the
            // permission request codes.
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // From Android 6 writing system settings needs separate consent; without it
                    // the user is sent to the settings screen first and the choice is kept
                    // pending.
                    if (canWriteSettings()) {
                        handleSoundPermission(1, menuIndex);
                    }
                    else {
                        requestSettingsPermission(1, menuIndex);
                    }
                    return true;
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(2, menuIndex);
                    }
                    else {
                        requestSettingsPermission(2, menuIndex);
                    }
                    return true;
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(3, menuIndex);
                    }
                    else {
                        requestSettingsPermission(3, menuIndex);
                    }
                    return true;
                }
                break;

            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    // The share text comes from describeItem, with a station-name fallback.
                    String stringValue = null;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(menuIndex);
                        if (item != null) {
                            stringValue = describeItem(item);
                            // describeItem gives "" for an item with neither title nor URL.
                            boolean defaultText = (stringValue.length() == 0);
                            if (defaultText) {
                                stringValue = getString(R.string.listening_to, ThemeHelper.getStationName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, stringValue);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Only records the item and opens the progress dialog; onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO starts the actual lookup.
            case CONTEXT_GROUP_INFO:
                if (playlist != null) {
                    item = playlist.getItem(menuIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        gettingTrackInfo = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Downloads the track and plays it when finished. A PendingIntent aimed at
            // AudioService carries the row, playlist id, manager prefix, optional title and a
            // second PendingIntent that reloads the saved playlist file.
            case CONTEXT_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    item = playlist.getItem(menuIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code; with flags 0, a second
                        // PendingIntent that matched an earlier one would reuse it and its old
                        // extras, so a later download could start the wrong track.
                        int requestCode = DownloadRequestCodes.nextCode();
                        Playlist currentPlaylist = playlist;

                        String trackTitle = item.title;
                        Intent audioIntent = new Intent(PLAY_TRACK_ACTION, null,
                                this, AudioService.class);
                        audioIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TRACK_INDEX", menuIndex);
                        // Player type 0 is sent here as it is in onStart and on the play button.
                        audioIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio530374_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TITLE", trackTitle);
                        }
                        Intent savePlaylistIntent = Audio530374_PlaylistManager.createLoadIntent(this, Audio530374_PLAYLIST_FILENAME);

                        audioIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, DownloadRequestCodes.nextCode(), savePlaylistIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // travels as a DOWNLOAD_ITEM_ACTION intent that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true, autoplayIntent);
                            }
                            else {
                                Intent intent = new Intent(DOWNLOAD_ITEM_ACTION, null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", item.url);
                                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            return true;
                        }
                        else {
                            // A null PendingIntent still returns true, so the menu event is
                            // consumed after the error toast.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Queues the download without playing it afterwards; live streams and non-cacheable
            // items are skipped.
            case CONTEXT_GROUP_CACHE:
                if (playlist != null) {
                    item = playlist.getItem(menuIndex);
                    if (item != null) {
                        boolean enqueue = (item.isCacheable() && !item.type.isLiveStream());
                        if (enqueue) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.url);
                                return true;
                            }
                            else {
                                Intent intent = new Intent(DOWNLOAD_ITEM_ACTION, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", item.url);
                                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Cancels a queued or running download; needs a bound cache service.
            case CONTEXT_GROUP_UNQUEUE:
                if ((playlist != null) && (audioCacheService != null)) {
                    item = playlist.getItem(menuIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;

            // Play and Resume both go through playTrack, which sends the play action with the row
            // index.
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_STREAM:
                playTrack(menuIndex);
                return true;

            // Pause and Stop act only when the row is the current item of the playlist the service
            // is playing.
            case CONTEXT_GROUP_PAUSE:
                boolean isActivePlaylist = (playlist != null && audioService != null &&
                        playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentItem(menuIndex));
                if (isActivePlaylist) {
                    audioService.playTrack = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case CONTEXT_GROUP_STOP:
                isActivePlaylist = (playlist != null && audioService != null &&
                        playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentItem(menuIndex));
                if (isActivePlaylist) {
                    audioService.playTrack = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Clears the resume point: the playing row is also sought back to 0, while any other
            // row only loses its stored progress, which needs the cache service.
            case CONTEXT_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    isActivePlaylist = (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentItem(menuIndex));
                    boolean changed = false;
                    if (isActivePlaylist) {
                        audioService.playTrack = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(menuIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(menuIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        // Redrawing the list hides the row's resume marker.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file, directly or through a DELETE_ITEM_ACTION intent when the
            // cache service is not bound.
            case CONTEXT_GROUP_UNCACHE:
                if (playlist != null) {
                    item = playlist.getItem(menuIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.url);
                            return true;
                        }
                        else {
                            Intent intent = new Intent(DELETE_ITEM_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", item.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Known groups that did nothing still end here and report the event as handled.
        return true;
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
    }

    /**
     * Polls the service once a second while it plays and re-posts itself only then, so the loop
     * ends by itself on pause or stop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                String timeText = "0:00";

                // A position of -1 leaves the label at "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(position);
                }
                setCurrentTime(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Toggles the elapsed time label while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the label if blinkVisible was true and hides it otherwise, then
                // flips the flag, so the label alternates.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        // Main layout; the player controls stub and the list are found in it during onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() { return parentReachability.isReachable(this, "material"); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return ACTIVITY_TYPE_FOR_ANALYTICS; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio530374_activity_title); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class handles the delayed load, a content ad is placed in
        // contentAdLayout.
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index; commit writes synchronously so the values exist before a
     * reload.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Separate preference file named by TAG that holds the shuffle and repeat modes, apart from
     * getPreferences(0) used for list position.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences(TAG, MODE_PRIVATE); }

    /**
     * Wires up the controls and the list, restores the track info state, then either builds the
     * playlist from resources or asks the playlist manager to load or expand it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio530374_activity_title);
        boolean gotInstanceState = (savedInstanceState != null);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated root with the id from its own layout.
            controlStub.setInflatedId(-1);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }


        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are fixed size, and a vertical LinearLayoutManager is kept in a field for saving
        // and restoring scroll.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeHelper.getStationId(this);
        }

        boolean previousShowingTrackInfo = false;
        // When gettingTrackInfo comes back non-null the lookup was in flight, so
        // previousShowingTrackInfo turns true and the playlist load below may not use a cached
        // copy.
        if (gotInstanceState) {
            previousShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_EXTRA);
            showingTrackInfo = previousShowingTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString(LAST_BAD_7_HTML_EXTRA);
            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO_EXTRA);
            if (gettingTrackInfo != null) {
                previousShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_EXTRA);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_EXTRA);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_EXTRA);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_EXTRA);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_EXTRA);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_EXTRA);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_EXTRA, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_EXTRA);
            // A restored status goes back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_EXTRA);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_EXTRA);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            boolean fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        // Only an explicit track index auto-plays after this point.
        refreshPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made.
        if (!Audio530374_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio530374_track_types,
                    R.array.Audio530374_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age for the saved playlist: 0 while the track info dialog is in use,
                // otherwise one day, 86,400,000 ms.
                long loadMaxAge = (previousShowingTrackInfo || showingTrackInfo ? 0 : MILLISECONDS_IN_DAY);
                loadPlaylist(loadMaxAge);
            }
            else {
                // A non-expandable playlist is built straight from the resource arrays. Its id is
                // the class name, which is what isSame matches against the service's playlist.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistKey = PLAYLIST_NAME;

                builder = builder.fromResources(this,
                        R.array.Audio530374_track_files,
                        R.array.Audio530374_track_titles,
                        R.array.Audio530374_track_descriptions,
                        R.array.Audio530374_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();

                playlist = builder.build();
                refreshList();
            }

        }
        else {
            // On a fresh start the flags are recomputed; after recreation the restored values
            // stay.
            if (!gotInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio530374_track_types,
                        R.array.Audio530374_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is still working, the refresh indicator is shown. Without a menu
            // item yet, startRefreshAnimation only records progressWhenReady for
            // onCreateOptionsMenu.
            if (Audio530374_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is recorded when a default display is available.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Share is always shown as an action with its icon when enabled and removed otherwise; refresh
     * is kept only for expandable playlists, and a refresh requested earlier starts its animation
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu with false as its last argument, and its
        // result is returned.
        final boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem optionItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                // Any other mode keeps the OFF entry chosen above.
                switch (mode) {
                    case OFF:
                        optionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                }

                MenuItem optionItem = submenu.findItem(optionId);
                if (optionItem != null) {
                    optionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. Shuffle entries set handled to false so the base class also sees
     * them; repeat entries do the same when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        AudioItem item;
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by the expansion.
                savePosition();
                expandPlaylist();
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            // Share text prefers the service's now playing text plus the current item's URL, then
            // the playlist's current item, then the station name. Text "X" with URL "U" gives the
            // listening_to string for "X" followed by " U".
            case R.id.share:
                String stringValue = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing.
                    if (text != null && text.length() > 0 && ! text.equals(getString(R.string.no_track))) {
                        stringValue = getString(R.string.listening_to, text);
                    }

                    item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.hasUrl()) {
                            if (stringValue.length() > 0) {
                                stringValue = stringValue + " ";
                            }
                            stringValue = stringValue + item.url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    item = playlist.getCurrentItem();
                    stringValue = describeItem(item);
                }
                boolean defaultText = (stringValue.length() == 0);
                if (defaultText) {
                    stringValue = getString(R.string.listening_to, ThemeHelper.getStationName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, stringValue);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the track info fields and flags so onCreate can rebuild the dialogs and the refresh
     * state after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO_EXTRA, gettingTrackInfo);
        }
        outState.putString(LAST_BAD_7_HTML_EXTRA, lastBadStatusUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_EXTRA, showingTrackInfo);
        // The scroll offset is only read while the dialog is open; otherwise the key is not
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_EXTRA, trackInfoScrollY);
           }
        }
        outState.putString(TRACK_INFO_TITLE_EXTRA, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_EXTRA, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_EXTRA, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_EXTRA, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_EXTRA, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_EXTRA, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_EXTRA, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_EXTRA, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_EXTRA, playlistExpandable);
        outState.putString(STATUS_TEXT_EXTRA, statusText);
    }

    /**
     * Managed dialogs: the track info view is inflated on every creation and kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the dialog
                // so the next request builds a fresh one; with no task nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                dialog = super.onCreateDialog(id);
         }
        return dialog;
    }

    /**
     * Fills the managed dialogs each time they are shown, and for DIALOG_GETTING_TRACK_INFO starts
     * the lookup that ends in showTrackInfo, the no-metadata view or onTrackInfoError.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    titleText.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Without the description view the scroll restore below is skipped as
                        // well.
                        break;
                    }
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the dialog has laid out its
                        // content.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // gettingTrackInfo is copied into a final local so the callbacks keep the item
                // even after the field is cleared.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                     // A live stream is queried over the network only when its URL differs from
                     // lastBadStatusUrl. Otherwise the dialog opens at once with empty info.
                     if (item.type.isLiveStream()) {               // Live stream
                         if (isNewHtml(item.url)) {
                             gettingTrackInfo = item;
                             RemoteInfoCallback infoListener = new RemoteInfoCallback() {
                                 private final AudioItem attachedItem = item;
                                 @Override
                                 public void onLoadedTrack(final LoadedTrack result) {
                                     showTrackInfo(attachedItem, result);
                                 }
                                 @Override
                                 public void onError(final boolean cancelled, final String taskResult) {
                                     onTrackInfoError();
                                 }
                             };

                             // The live stream task reports through the callback and also through
                             // an Audio530374_LiveStreamInfoListener bound to this item.
                             LiveStreamInfoTask liveStreamTask = new LiveStreamInfoTask(infoListener, new Audio530374_LiveStreamInfoListener(this, item));
                             trackInfoTask = liveStreamTask;
                             liveStreamTask.execute(item.url);
                         }
                         else {
                             handler.post(new Audio530374_ShowTrackInfoWithoutMetadata(this, item));
                         }
                     }
                     else {                                         // Static track
                         gettingTrackInfo = item;
                         RemoteInfoCallback infoListener = new RemoteInfoCallback() {
                             private final AudioItem attachedItem = item;
                             @Override
                             public void onLoadedTrack(final LoadedTrack result) {
                                 // Metadata of a static track is passed on to
                                 // Audio530374_TrackInfoCallback for this item.
                                 new Audio530374_TrackInfoCallback(Audio530374.this, attachedItem).onTrackInfo(result.metadata);
                             }
                             @Override
                             public void onError(final boolean cancelled, final String taskResult) {
                                 onTrackInfoError();
                             }
                         };

                         if (item.isAsset()) {                      // Asset
                             AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                             trackInfoTask = assetTask;
                             try {
                                 String path = item.url;
                                 // Asset paths are relative to the playlist folder when one is
                                 // set. For example, folder "audio" and file "a.mp3" open
                                 // "audio/a.mp3".
                                 // A dialog restored before the playlist has loaded again has
                                 // no folder, so the open fails and
                                 // Audio530374_ShowTrackInfoWithoutMetadata shows the item alone.
                                 String trackPath = playlist != null ? playlist.audioFolder : null;
                                 if (trackPath != null && !"".equals(trackPath)) {
                                     path = trackPath + "/" + path;
                                 }
                                 // openFd throws IOException for a missing asset, which sends
                                 // control to the fallback below.
                                 AssetFileDescriptor fd = getAssets().openFd(path);
                                 assetTask.execute(fd);
                             } catch (IOException e) {
                                 // The lookup is abandoned and the item is shown without metadata
                                 // on the next loop pass.
                                 e.printStackTrace();
                                 trackInfoTask = null;
                                 gettingTrackInfo = null;
                                 if (handler != null) {
                                     handler.post(new Runnable() {
                                         private final AudioItem attachedItem = item;
                                         @Override
                                         public void run() {
                                             new Audio530374_ShowTrackInfoWithoutMetadata(Audio530374.this, attachedItem).run();
                                         }
                                     });
                                 }
                             }
                         }
                         else {                                     // Remote file
                             // Remote files are read by URL in a RemoteInfoTask.
                             RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                             trackInfoTask = remoteTask;
                             remoteTask.execute(item.url);
                         }
                     }
                }
                else {
                    // With no item to look up, the dialog is removed in a posted runnable, after
                    // onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                             }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types; a grant sets the pending row as that sound.
     * Pending state is cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player once, binds the cache service, registers the three local receivers and
     * refreshes the player UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The first bind uses the START action with player type 0; serviceStarted is set first
            // so a repeated onStart does not bind again.
            final Intent intent = new Intent(START_PLAYER_ACTION, null, this, AudioService.class);
            intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYER_TYPE", 0);

            boolean bound = bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in every onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so registrations pair with unregistrations.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(STATE_CHANGED_ACTION);
            intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            intentFilter.addAction(POSITION_CHANGED_ACTION);
            intentFilter.addAction(TRACK_CHANGED_ACTION);
            intentFilter.addAction(ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_SET_ACTION);
            intentFilter.addAction(RINGTONE_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_SAVED_ACTION);
            intentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            intentFilter.addAction(PLAYLIST_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
     }

    @Override
    protected void onPause() {
        // List position is saved whenever the screen leaves the foreground.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * For expandable playlists, follows the manager's last status: EXPANDED expands again, SAVED
     * reloads with a one day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus =
                    Audio530374_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECONDS_IN_DAY);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, releases both services and all receivers, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio530374_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still waiting for its connection is released too. Unbinding clears serviceStarted
        // too, so onStart will bind again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        unbindService(cacheConnection);
        // Clearing the reference stops context menu and cache code from using the unbound service.
        audioCacheService = null;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so setTrackTitle and updatePlayerUi look them up again on the
        // next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callbacks do not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * REQUEST_CODE returns from the write-settings screen: if permission is now granted the
     * pending request goes on to the storage permission step, otherwise it is dropped. Every
     * result also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    handleSoundPermission(pendingPermissionRequest, pendingItemIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        int id;
        if (v != null) {
            id = v.getId();
        }
        else {
            return;
        }

        if (id == R.id.play) {
            if (audioService != null) {
                // The play button hands over the playlist and plays its current index, or 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playTrack = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // If the service plays this playlist it moves tracks; otherwise only the local
            // playlist's current index moves and the list is redrawn.
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the change.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary colour arrived; otherwise the controls background takes it. The
        // accent colour then drives the control tints.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * True for any non-null URL other than the last one stored in lastBadStatusUrl.
     */
    private boolean isNewHtml(String url) {
        // A null URL is never new; for example "a" returns true unless lastBadStatusUrl is also
        // "a".
        return (url != null && !url.equals(lastBadStatusUrl));
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then stores it
     * with commit; a null or empty message shows no toast, as from the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on both playlists. The local one is reshuffled; the service's is
     * reshuffled only when there is no local playlist or their orders differ, so an adopted shared
     * instance is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses secondaryColor, SHUFFLE keeps the icon and uses
     * primaryColor, and any other value resets to the off look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS sets a colorPrimary filter that the SRC_IN
     * primaryColor filter at the end then replaces.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored mode wins; getString falls back to SEQUENTIAL when none is stored and valueOf
     * never returns null, so the chain below is reached only when getPrefs yields null. An unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
             if (playlist != null) {
                 mode = playlist.shuffleMode;
             }
             else if (audioService != null) {
                 mode = audioService.getShuffleMode();
             }
             else {
                 mode = Playlist.ShuffleMode.SEQUENTIAL;
             }
        }

        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
             if (playlist != null) {
                 mode = playlist.repeatMode;
             }
             else if (audioService != null) {
                 mode = audioService.getRepeatMode();
             }
             else {
                 mode = Playlist.RepeatMode.OFF;
             }
        }

        return mode;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service playlist is not identical to the activity's playlist field and is a
        // different playlist from newPlaylist, it is left untouched. Otherwise the current track
        // is carried over before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                if (!activePlaylist.isIdentical(playlist)) {
                    if (!activePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the one playing; otherwise the
                    // playing item is looked up in the new playlist, first as an item and then by
                    // URL. For example, an item at 4 in the old list and 6 in the new gives 6.
                    int currentTrack = activePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                        !AudioItem.isSameItem(activePlaylist.getItem(currentTrack),
                                audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item == null) {
                            currentTrack = -1;
                        }
                        else {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(item.url);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's playback state, so play or pause markers
                // stay right after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playTrack = 0;
        }
    }

    /**
     * Also the name of the preference file returned by getPrefs.
     */
    private static final String TAG = "com.fennelix.tahsin.quran.mp3.AudioActivity";

    /**
     * Applies player broadcasts to the mini player; every action is ignored unless the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if (STATE_CHANGED_ACTION.equals(action)) {
                String stateName = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.fennelix.tahsin.quran.mp3.extra.PLAYER_TYPE", 0);

                // The state extra must hold a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // After onStop seekBar is null, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString( R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }

                // Rows are redrawn after any state change so their playing or paused markers
                // follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if (POSITION_CHANGED_ACTION.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fennelix.tahsin.quran.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the player is stopped a real title becomes
                // blank, unless no_track is currently shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }
            else if (TRACK_CHANGED_ACTION.equals(action)) {
            }
            else if (ERROR_ACTION.equals(action)) {
                String text = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Runs off the UI thread over the activity's playlist and bound cache service, and returns
     * whether any entry changed. With a bound player it also marks the playing item and resets
     * stale playing states; without one it only checks saved files.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio530374 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean needUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowSave = CachePreferences.isCacheEnabled();
                boolean autoQueue = CachePreferences.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in so no row
                    // counts as playing.
                    AudioItem playing = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    boolean playingFile = false;
                    AudioItem track;
                    String filename;
                    CacheItem cacheItem;

                    // The loop checks isCancelled on every pass so cancelling from onStop or
                    // startCacheTask ends it early.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        filename = track.url;
                        playingFile = (track.matches(playing));
                        if (activity.audioCacheService.hasEntry(filename)) {
                            cacheItem = activity.audioCacheService.getItem(filename);

                            // A saved flag survives only while caching is allowed and the file
                            // exists at the service's path.
                            if (cacheItem.saved) {
                                // File is saved
                                boolean valid = (allowSave &&
                                        activity.audioCacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0 && new File(activity.audioCacheService
                                        .getFilePath(cacheItem.filename)).exists());
                                if (!valid) {
                                    activity.audioCacheService.setSaved(filename, false);
                                    needUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Not saved
                                boolean valid = (allowSave &&
                                        activity.audioCacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0 && new File(activity.audioCacheService
                                        .getFilePath(cacheItem.filename)).exists());
                                if (valid) {
                                    activity.audioCacheService.setSaved(filename, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }

                            // Re-queue queued items and reset stale playback states
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-queue on, queued cacheable non-live tracks are queued
                            // again on the service; this alone does not request a redraw.
                            if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable()) {
                                    if (!track.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(track.url);
                                    }
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A row still marked playing or streaming that is no longer the
                                // playing one is set to STOPPED.
                                if (!isCurrentPlaylist || !playingFile) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }
                        // The playing row takes STREAMING or PLAYING from the service, or PAUSED;
                        // a stopped player changes nothing here.
                        if (isCurrentPlaylist && playingFile) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                                needUpdate = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                }
                else {
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String filename = track.url;
                        if (activity.audioCacheService.hasEntry(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                            // Remove saved flag if the saved file is gone
                            if (cacheItem.saved) {
                                // File is saved
                                boolean valid = (allowSave &&
                                        activity.audioCacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0 && new File(activity.audioCacheService
                                        .getFilePath(cacheItem.filename)).exists());
                                // A valid saved file needs no change, so the row is skipped.
                                if (valid) {
                                    continue;
                                }
                                else  {
                                    activity.audioCacheService.setSaved(filename, false);
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Not saved
                                boolean valid = (allowSave &&
                                        activity.audioCacheService != null &&
                                        cacheItem.filename != null &&
                                        cacheItem.filename.length() > 0 && new File(activity.audioCacheService
                                        .getFilePath(cacheItem.filename)).exists());
                                if (valid) {
                                    activity.audioCacheService.setSaved(filename, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                // Not a cached file
                                continue;
                            }
                            // Reached only when a saved flag was removed or a downloaded entry was
                            // updated.
                            needUpdate = true;
                        }
                    }
                }
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean boolResult = (Boolean)result;
            // The list is redrawn only when an entry changed and the task was not cancelled
            // meanwhile.
            if (!isCancelled() && boolResult) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Starts a CacheSyncTask when the cache service is bound and the playlist is there, cancelling
     * one that still runs.
     */
    private void startCacheTask() {
        // Needs both the cache service and the playlist; it is called when the cache binds and
        // when the manager delivers a playlist, so whichever arrives last triggers the pass.
        if (audioCacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {
            }
            else if (RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results: loaded and expanded playlists replace the current
     * one, a failed load falls back to expanding, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Evaluated before the playlist field is replaced, so it refers to the previous
                // playlist: the service had none or was playing the one shown until now.
                boolean isActivePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio530374_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // The stored repeat and shuffle modes override whatever the loaded playlist
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again and a cache reconciliation pass starts
                    // for its tracks.
                    savePlaylist();
                    startCacheTask();

                    if (isActivePlaylist) {
                        // The service was on the replaced playlist, so it is switched to the new
                        // instance.
                        audioService.setPlaylist(playlist);
                        audioService.playTrack = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean isActivePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio530374_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No save here; expandPlaylist already asks the manager to save after
                    // expanding.
                    startCacheTask();

                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playTrack = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            }
            else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String status = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must hold a PlaylistStatus name; load and save errors are
                    // ignored.
                    PlaylistStatus statusName = PlaylistStatus.valueOf(status);
                    switch (statusName) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                    }
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service plays this playlist; otherwise play shows.
        // Button views are looked up lazily.
        boolean buttonToHide = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(buttonToHide ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(buttonToHide ? View.VISIBLE : View.GONE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) Audio530374.this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands the current playlist object to the manager through its static setter, then asks it to
     * save under the playlist file name; playlistCopy is the same object, not a copy.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(SAVE_PLAYLIST_ACTION, null,
                this, Audio530374_PlaylistManager.class);
        intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME", Audio530374_PLAYLIST_FILENAME);
        final Playlist playlistCopy = playlist;
        Audio530374_PlaylistManager.setCurrentPlaylist(playlistCopy);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file if it is not older than maxAgeMs; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        final Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null,
                this, Audio530374_PlaylistManager.class);
        intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME", Audio530374_PLAYLIST_FILENAME);
        intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private boolean isPlayingPlaylist() {
        // isSame relation between the activity's playlist and the service's; false when either is
        // missing.
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Builds the share text. For example, title "A", album "B" and artist "C" give "A (B, C)". A
     * URL item adds " <url>". Without a title the file name is used. A non-empty result is wrapped
     * in the "listening to" string.
     */
    private String describeItem(AudioItem audioItem) {
        String stringValue = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album, artist, year;
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                stringValue = audioItem.title;
                // Parts are joined with ", " in album, artist, year order; for example no album,
                // artist "C" and year "1999" give "A (C, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    stringValue += " (";

                    if (haveAlbum) {
                        stringValue += album;
                        if (haveArtist) {
                            stringValue += ", " + artist;
                        }
                        if (haveYear) {
                            stringValue += ", " + year;
                        }
                    }
                    else {
                        if (haveArtist) {
                            stringValue += artist;
                            if (haveYear) {
                                stringValue += ", " + year;
                            }
                        }
                        else {
                            if (haveYear) {
                                stringValue += year;
                            }
                        }
                    }
                    stringValue += ")";
                }

                if (audioItem.hasUrl()) {
                    if (stringValue.length() > 0) {
                        stringValue += " ";
                    }
                    stringValue += audioItem.url;
                }
            }
            else {
                // Without a title the URL alone is used; with neither the result is "".
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    stringValue = audioItem.url;
                }
            }
        }
        stringValue = stringValue.length() > 0 ? getString(R.string.listening_to, stringValue) : "";
        return stringValue;
    }

    /**
     * statusText is updated even when the view is missing, so a later lookup and saved state still
     * hold the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null ) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null ) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 takes the primary tint from the toolbar theme's mapped label colour, keeping the old
     * value when no theme resolves; secondaryColor starts equal to it and is remapped when a theme
     * exists.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId =  ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int labelColor =  ThemeUtils.getLabelColor(this,toolbarThemeId);
                int mappedLabelColor = ThemeUtils.mapLabelColor(labelColor);
                this.primaryColor = mappedLabelColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;

        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int labelColor = ThemeUtils.getLabelColor(this, toolbarThemeId);
            int mappedLabelColor = ThemeUtils.mapSecondaryColor(labelColor, this.primaryColor);
            secondaryColor = mappedLabelColor;
        }

        // Play, pause, previous, next and the time and title labels use primaryColor; the shuffle
        // and repeat indicators use secondaryColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Second step after write-settings: with storage permission the sound is set at once and
     * pending state cleared; otherwise it stays pending while a rationale dialog or the system
     * prompt asks, with the type as request code.
     */
    private void handleSoundPermission(int type, int itemIndex) {
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The pending type is the request code, so
                                        // onRequestPermissionsResult sees 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio530374.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                 }
                            }
                        },
                        new DialogInterface.OnCancelListener () {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Records the request and, on OK, opens the system write-settings screen for this package;
     * onActivityResult resumes with the pending type and row.
     */
    private void requestSettingsPermission(int type, int itemIndex) {
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fennelix.tahsin.quran.mp3"));
                                startActivityForResult(intent, REQUEST_CODE);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist and a valid row, not a live stream,
     * and telephony for ringtones. Then SetRingtoneService gets the item, the playlist's audio
     * folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int itemIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fennelix.tahsin.quran.mp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fennelix.tahsin.quran.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.fennelix.tahsin.quran.mp3.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Name for toasts; only the three RingtoneManager types are allowed and any other throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeString);
    }

    /**
     * Ends the track info lookup: its task and item are dropped and its progress dialog removed.
     */
    void dismissProgressDialog() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /** A failed lookup: Audio530374_TrackInfoFailure removes the progress dialog and says so. */
    void onTrackInfoError() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Audio530374_TrackInfoFailure(this));
        }
    }

    /**
     * Clears the lookup state at once, then posts a runnable that removes the progress dialog,
     * fills the track info fields and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final LoadedTrack loadedTrack) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String statusText;
                    // Null, or the LoadedTrack.empty() value compared by reference, shows the item
                    // title alone with no status lines.
                    if (loadedTrack == null || loadedTrack == LoadedTrack.empty()) {
                        trackInfoTitle = item.title;
                        statusText = "";
                    }
                    else {
                        String lineSep = System.getProperty("line.separator");
                        // A song title is appended after two line separators; item "Radio" and
                        // song "Song" give "Radio", a blank line, then "Song".
                        trackInfoTitle = (loadedTrack.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + loadedTrack.getSongTitle() : item.title);
                        // A non-zero onlineStatus picks the online text, followed by listener
                        // counts, peak, maximum and bitrate, one per line.
                        statusText = getString(loadedTrack.onlineStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSep;
                        statusText += getString(R.string.metadata_current_listeners,
                                loadedTrack.currentListeners, loadedTrack.uniqueListeners) + lineSep;
                        statusText += getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners) + lineSep;
                        statusText += getString(R.string.metadata_max_listeners, loadedTrack.maxListeners) + lineSep;
                        statusText += getString(R.string.metadata_bitrate, loadedTrack.bitrate);
                    }
                    trackInfoShoutcast = statusText;
                    // Only title, status and description come from this path; the other fields are
                    // blanked and the scroll reset.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Rebinds the seek bar to the service: it is enabled, sized to the duration and polled only
     * while the service plays this playlist; otherwise everything resets to no_track.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enable = (audioService != null && isPlayingPlaylist());
            seekBar.setEnabled(enable);
            if (enable) {
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the view was dropped, nothing was
                    // set, or no_track is shown, so a real title is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText = "0:00";

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);

                    position = audioService.getDuration();
                    timeText = "0:00";
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    }
                    setTotalTime(timeText);

                    // The one-second progress loop starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is active;
                        // programmatic setProgress calls come through with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlinking() {
        // Needs currentTimeView to have been found; the label is then left visible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6 writing settings needs no runtime consent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a quick series of messages replaces the text instead of
            // queuing toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Collapsing the action view ends the refresh indicator; progressWhenReady is cleared
            // either way.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startRefreshAnimation() {
        boolean startProgressWhenReady = false;
        // Before the menu exists, the request is stored in progressWhenReady for
        // onCreateOptionsMenu; once it exists the action view expands and the flag is cleared.
        if (refreshMenuItem == null) {
            startProgressWhenReady = true;
        }
        else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = startProgressWhenReady;
    }

    /**
     * Gives the manager an empty playlist keyed like the resource-built one, then sends the track
     * resource array ids and file name with save-after-expanding set. The manager answers with
     * PLAYLIST_EXPANDED or an error.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(EXPAND_PLAYLIST_ACTION, null,
                this.getApplicationContext(), Audio530374_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.playlistKey = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        final Playlist playlistBuilder = builder.build();
        Audio530374_PlaylistManager.setCurrentPlaylist(playlistBuilder);

        intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530374_track_files);
        intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530374_track_titles);
        intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530374_track_descriptions);
        intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530374_track_types);
        intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME", Audio530374_PLAYLIST_FILENAME);
        intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate.
     */
    protected static final String GETTING_TRACK_INFO_EXTRA = "GettingTrackInfo";
    protected static final String LAST_BAD_7_HTML_EXTRA = "LastBad7Html";
    protected static final String SHOWING_TRACK_INFO_EXTRA = "ShowingTrackInfo";
    protected static final String TRACK_INFO_ALBUM_EXTRA = "TrackInfoAlbum";
    protected static final String TRACK_INFO_ARTIST_EXTRA = "TrackInfoArtist";
    protected static final String TRACK_INFO_YEAR_EXTRA = "TrackInfoYear";
    protected static final String TRACK_INFO_DESCRIPTION_EXTRA = "TrackInfoDescription";
    protected static final String TRACK_INFO_SHOUTCAST_EXTRA = "TrackInfoShoutcast";
    protected static final String TRACK_INFO_SCROLL_Y_EXTRA = "TrackInfoScrollY";
    protected static final String TRACK_INFO_TITLE_EXTRA = "TrackInfoTitle";
    protected static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    protected static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    protected static final String START_PROGRESS_WHEN_ACTION_READY_EXTRA = "StartProgressWhenActionReady";
    protected static final String NEED_REFRESH_ACTION_EXTRA = "NeedRefreshAction";
    protected static final String PLAYLIST_IS_EXPANDABLE_EXTRA = "PlaylistIsExpandable";
    protected static final String STATUS_TEXT_EXTRA = "StatusText";

    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";

    /**
     * Key given to Playlist.Builder for both the resource-built and the expanded playlist.
     */
    private static final String PLAYLIST_NAME = "Audio530374/playlist_969675_622955_530374";

    private static final String RINGTONE_SET_ACTION = "com.fennelix.tahsin.quran.mp3.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.fennelix.tahsin.quran.mp3.SetRingtoneService.ERROR";
    /**
     * Shared cache file selected on the cache service once it binds.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String PLAY_TRACK_ACTION = "com.fennelix.tahsin.quran.mp3.audio.action.PLAY";
    private static final String START_PLAYER_ACTION = "com.fennelix.tahsin.quran.mp3.audio.action.START";
    private static final String EXPAND_PLAYLIST_ACTION = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager.action.EXPAND";
    private static final String LOAD_PLAYLIST_ACTION = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager.action.LOAD";
    private static final String SAVE_PLAYLIST_ACTION = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager.action.SAVE";

    private static final String PLAYLIST_LOADED_ACTION = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager.broadcast.ERROR";

    private static final String DOWNLOAD_ITEM_ACTION = "com.fennelix.tahsin.quran.mp3.AudioCache.action.DOWNLOAD";
    private static final String DELETE_ITEM_ACTION = "com.fennelix.tahsin.quran.mp3.AudioCache.action.DELETE";

    private static final String ERROR_ACTION = "com.fennelix.tahsin.quran.mp3.broadcast.ERROR";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.fennelix.tahsin.quran.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.fennelix.tahsin.quran.mp3.broadcast.POSITION_CHANGED";
    private static final String STATE_CHANGED_ACTION = "com.fennelix.tahsin.quran.mp3.broadcast.STATE_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.fennelix.tahsin.quran.mp3.broadcast.TRACK_CHANGED";

    /**
     * Request code for the write-settings screen; separate from the sound type codes 1 to 3 used
     * for permission requests.
     */
    private static final int REQUEST_CODE = 50;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age for loading the saved playlist.
     */
    private static final long MILLISECONDS_IN_DAY = 86400000L;
    /**
     * Keys in the activity's own preferences written by savePosition; refreshList reads only
     * SAVED_LIST_INDEX.
     */
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYLIST_STATE = "playerState";

    /**
     * Keys in the getPrefs file for the stored shuffle and repeat modes.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Context menu group ids; the first three match the sound type codes passed to
     * handleSoundPermission.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_INFO = 6;
    private static final int CONTEXT_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_CACHE = 12;
    private static final int CONTEXT_GROUP_UNQUEUE = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_STREAM = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_UNCACHE = 19;

    /**
     * Audio530374 cache file whose entries are merged into the shared cache file, after which it
     * is deleted.
     */
    private static final String Audio530374_CACHE_FILENAME = "Audio530374_cache.dat";
    /**
     * File the playlist manager saves to, loads from and expands into.
     */
    private static final String Audio530374_PLAYLIST_FILENAME = "Audio530374_playlist.json";

    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Managed dialog ids handled in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
}

/*
 * Shows one audio playlist in a RecyclerView and controls playback of it through a bound
 * AudioService, with AudioCacheService handling downloads and saved files. The playlist is either
 * built at once from resource arrays or loaded and expanded in the background by
 * Audio529232_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters, so anything that needs the service works
 * only between those two calls. Shuffle and repeat modes are kept in SharedPreferences and copied
 * into both the local playlist and the service's playlist. The context menu sets tracks as
 * ringtone, notification or alarm sound after a write-settings step and a storage-permission step,
 * shares them, or manages their cached downloads.
 */
package com.fennelix.tahsin.quran.mp3;

import android.Manifest;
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
 * Implements View.OnClickListener for the transport buttons and the adapter's click and
 * context-menu listeners, so refreshList can pass this same object to AudioListAdapter for all
 * three roles.
 */
public class Audio529232 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    private static boolean adsEnabled = true;
    /**
     * Static, so every instance of this activity shares one AppHelper; isParentReachable asks it
     * about the "material" key.
     */
    private static AndromoActivity.AppHelper activityHelper = new AndromoActivity.AppHelper();

    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy. Clicks, menu
     * actions and broadcasts can arrive before binding finishes, so almost every use checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. While it is null, the download, queue and delete menu actions
     * start AudioCacheService with an intent instead of calling it, and isCachedFileAvailable
     * returns false.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Holds the text last passed to setTrackTitle, even when the title view could not be found. It
     * is saved in instance state and compared with the no_track string to decide whether a new
     * title may overwrite it.
     */
    private String statusText;
    /**
     * Each menu flag is checked twice: onCreateItemContextMenu uses it to decide whether to add
     * the entry, and onContextItemSelected checks it again before acting. Clearing one therefore
     * hides the entry and also ignores a selection that was already made.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True keeps the toolbar share item always shown with its icon; false removes it from the
     * inflated menu in onCreateOptionsMenu.
     */
    private boolean shareOnMenu = true;
    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop. The null checks in onStart depend on that pairing so that a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers receivers with it. LocalBroadcastManager
     * delivers only broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync that is still running cannot later refresh the
     * adapter of a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
     * capture the dialog's scroll position.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the track info dialog is dismissed or cancelled. It is saved
     * across recreation, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set true when the framework asks for a retained non-configuration instance and reset to
     * false on every pause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh animation that was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can replay it. It is also saved in instance state, so an animation
     * survives rotation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true only when the
     * playlist is expandable.
     */
    private boolean refreshEnabled;
    private MenuItem refreshMenuItem;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. It selects the
     * background load path in onCreate, makes onStop save the playlist, and lets onRestart reload
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Holds the last background colour from onToolbarSwatchReady that was not the 0xffffffff
     * sentinel; the music controls bar is painted with the same colour.
     */
    private int toolbarColor;

    /**
     * This named store, keyed by ACTIVITY_NAME, holds the shuffle and repeat modes. The list
     * position and player state go instead to getPreferences, a separate file private to this
     * activity class, so the two must not be confused when adding keys.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
    }

    /**
     * Runs only after onCreate has created layoutManager; it is called from onPause and just
     * before a manual refresh. It writes the first fully visible row, and also the playback state
     * and current index when a playlist exists. NO_POSITION, which is returned when no row is
     * fully visible (for example, an empty list), is stored as 0, so refreshList scrolls back to
     * the top.
     */
    private void savePrefs() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PROPERTY_LIST_POSN, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PROPERTY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PROPERTY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or before expandPlaylist replaces the list.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds a playlist that isSame as this activity's. Seek bar
     * updates, prev/next routing and all AudioServiceReceiver handling use it, so that playback of
     * some other playlist never drives this screen.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * From API 23, WRITE_SETTINGS must be granted by the user through a system screen and is
     * checked with Settings.System.canWrite. On older levels it is granted at install time, so the
     * method returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as supported. The method returns false only when the
     * device reports PHONE_TYPE_NONE; in that case the ringtone entry is not offered and
     * setAsSound refuses the RINGTONE type.
     */
    private boolean isPhoneSupported() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the refresh menu item already exists, the call is made on it at once and the deferred
     * flag is cleared. Otherwise refreshAnimating stores the request, and onCreateOptionsMenu
     * replays it once the menu has been inflated.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears refreshAnimating, so a deferred request is dropped even when the menu has not
     * been built yet.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * ACTION_PLAY is also placed in the PendingIntent that the cache service fires after a saved
     * download finishes.
     */
    public static final String ACTION_START_AUDIO_SERVICE = "com.fennelix.tahsin.quran.mp3.audio.action.START";
    public static final String ACTION_PLAY = "com.fennelix.tahsin.quran.mp3.audio.action.PLAY";

    /**
     * Extra keys shared with the audio, cache and playlist manager services; the strings must
     * match the ones those services read.
     */
    private static final String EXTRA_TRACK_INDEX = "com.fennelix.tahsin.quran.mp3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.fennelix.tahsin.quran.mp3.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.fennelix.tahsin.quran.mp3.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.fennelix.tahsin.quran.mp3.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.fennelix.tahsin.quran.mp3.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fennelix.tahsin.quran.mp3.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.fennelix.tahsin.quran.mp3.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.fennelix.tahsin.quran.mp3.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.fennelix.tahsin.quran.mp3.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.fennelix.tahsin.quran.mp3.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.fennelix.tahsin.quran.mp3.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.fennelix.tahsin.quran.mp3.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.fennelix.tahsin.quran.mp3.extra.ERROR_MESSAGE";

    /**
     * Actions broadcast by the audio service and handled by AudioServiceReceiver; onStart
     * registers a filter with all five.
     */
    private static final String STATE_CHANGED_ACTION = "com.fennelix.tahsin.quran.mp3.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.fennelix.tahsin.quran.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.fennelix.tahsin.quran.mp3.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.fennelix.tahsin.quran.mp3.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ERROR_ACTION = "com.fennelix.tahsin.quran.mp3.broadcast.ERROR";

    /**
     * Actions and results exchanged with Audio529232_PlaylistManager. LOAD, EXPAND and SAVE go out
     * as service intents, and the broadcast names come back to PlaylistManagerReceiver.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.action.SAVE";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_LOADED = "com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.broadcast.ERROR";

    /**
     * Used only when cacheService is not bound: the request is sent to AudioCacheService as an
     * intent instead of a method call.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.fennelix.tahsin.quran.mp3.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.fennelix.tahsin.quran.mp3.AudioCache.action.DELETE";

    /**
     * PLAYLIST_KEY is given to every Playlist.Builder here; PLAYLIST_FILENAME names the saved JSON
     * that load, expand and save all use.
     */
    private static final String PLAYLIST_KEY = "Audio529232/playlist_969675_622955_529232";
    private static final String PLAYLIST_FILENAME = "Audio529232_playlist.json";
    /**
     * cacheConnection switches the cache service to CACHE_FILENAME and then calls mergeAndDelete
     * with OLD_CACHE_FILENAME.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio529232_cache.dat";

    /**
     * Keys of the getPreferences file (list position, player state, current track) and of the
     * getPrefs file (the two mode keys).
     */
    private static final String PROPERTY_LIST_POSN = "listIndex";
    private static final String PROPERTY_PLAYER_STATE = "playerState";
    private static final String PROPERTY_CURRENT_TRACK = "currentTrack";
    private static final String PROPERTY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PROPERTY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Name of the SharedPreferences file returned by getPrefs.
     */
    protected static final String ACTIVITY_NAME = "com.fennelix.tahsin.quran.mp3.AudioActivity";

    /**
     * Instance-state key under which lastBadStatusUrl is saved and restored.
     */
    private static final String PROPERTY_BAD_HTML = "LastBad7Html";

    /**
     * Intent extra read in onCreate; it holds the playlist index to start automatically, with -1
     * when absent.
     */
    protected static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Captured from the default display in onCreate.
     */
    private int lastRotation = -1;

    // Blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        // Each tick shows or hides the current-time view according to blinkVisible and then flips
        // the flag, so successive ticks alternate between visible and invisible. A tick before
        // currentTimeView has been looked up does nothing.
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Forces the time view back to VISIBLE, because the blink may stop in its hidden phase.
     * Nothing happens until currentTimeView has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from preferences (see getShuffleMode and getRepeatMode), not from the
     * playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Keep pending item while getting track info
    AudioItem pendingItem;
    /**
     * Holds the running info task so that cancelling the progress dialog or onDestroy can cancel
     * it. pendingItem names the track being fetched; it is parcelled in onSaveInstanceState so the
     * fetch starts again after recreation.
     */
    TrackInfoTask infoTask;
    /**
     * May be replaced by the service's own instance when the two are isSame, after which changes
     * to it also change the service's copy.
     */
    private Playlist playlist;
    private CacheRequest pendingCacheItem;
    /**
     * -1 means no automatic start. It is consumed once, by whichever of onServiceConnected or
     * refreshList runs with a playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests automatic playback from index 0 when no specific track is set. onCreate clears it
     * before choosing how to build the playlist.
     */
    private boolean autoPlayPending;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Compared with a track URL by isNewHtml. It is volatile because the info task may read or
     * update the field from another thread.
     */
    volatile String lastBadStatusUrl;

    /**
     * serviceBound and serviceBinding together stop onStart and playTrack from calling bindService
     * again while a bind is already done or in progress. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created while the activity is being constructed, so it posts to the main thread's looper.
     * Info-task callbacks use it to remove dialogs.
     */
    private final Handler handler = new Handler();
    // Saved instance state constants
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keys for the values written in onSaveInstanceState and read back in onCreate; a key missing
     * from the bundle yields null, false or the given default.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_SPINNER = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    // For sharing with RingtoneManager
    private static final int RINGTONE = 1;
    /**
     * Sound type values passed to SetRingtoneService as the RINGTONE_TYPE extra and mapped to
     * labels by getSoundTypeLabel.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 4;
    // Request code for the android 23+ write settings screen
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    // Dialog ids
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    // Context menu groups
    private static final int SET_RINGTONE_MENU_GROUP = 1;
    /**
     * The group id selects the action in onContextItemSelected, and every entry's item id carries
     * the playlist index of the row.
     */
    private static final int SET_NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int SET_ALARM_SOUND_MENU_GROUP = 3;
    private static final int PLAYLIST_ITEM_SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int PLAYLIST_ITEM_SAVE_MENU_GROUP = 11;
    private static final int PLAYLIST_ITEM_QUEUE_MENU_GROUP = 12;
    private static final int PLAYLIST_ITEM_STOP_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAYLIST_ITEM_PLAY_MENU_GROUP = 14;
    private static final int PLAYLIST_ITEM_RESUME_MENU_GROUP = 15;
    private static final int PLAYLIST_ITEM_PAUSE_MENU_GROUP = 16;
    private static final int PLAYLIST_ITEM_STOP_MENU_GROUP = 17;
    private static final int PLAYLIST_ITEM_CLEAR_RESUME_MENU_GROUP = 18;
    private static final int PLAYLIST_ITEM_DELETE_MENU_GROUP = 19;
    /**
     * Replaced in onCreate by applyToolbarTheme, which resolves the real tints from the toolbar
     * theme or from the colour given to it.
     */
    private int defaultTint = 0xdfffffff;
    private int activeTint = 0xdfffffff;

    /**
     * Maps the three sound type constants to their string labels. Any other value throws
     * IllegalArgumentException, so callers must pass only RINGTONE, NOTIFICATION_SOUND or
     * ALARM_SOUND.
     */
    private String getSoundTypeLabel(final int type) {
        int labelResId;
        switch (type) {
            case RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case NOTIFICATION_SOUND:
                labelResId = R.string.notification_sound;
                break;
            case ALARM_SOUND:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * Builds share text as the title, then whichever of artist, album and year are non-empty in
     * parentheses, then the URL. For example, title "Al-Fatihah", no artist, album "Juz 1" and
     * year "2010" give "Al-Fatihah (Juz 1, 2010)" followed by the URL. An item with no title falls
     * back to its URL alone, and a non-empty result is wrapped in the listening_to format.
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Get artist, album, year
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean haveArtist;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                } else {
                    haveArtist = false;
                }
                boolean haveAlbum;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                } else {
                    haveAlbum = false;
                }
                boolean haveYear;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                } else {
                    haveYear = false;
                }
                // Parentheses are added only when at least one detail is present; a bare title
                // stays unchanged.
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    // Commas go only between parts that are present, so a missing artist does not
                    // leave a leading comma.
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            details += album;
                            if (haveYear) {
                                details += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                details += year;
                            }
                        }
                    }
                    title = details + ")";
                }
                if (item.hasUrl()) {
                    description = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    description = title;
                }
            } else {
                // Without a title, fall back to the url
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        final String message = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return message;
    }

    /**
     * Hold the sound request and the playlist index that are waiting for a permission answer, with
     * -1 meaning nothing is pending. Every path (grant, denial, dialog cancel, settings return)
     * resets both, so a stale index is never applied to a later request.
     */
    private int pendingRequestCode = -1;
    private int pendingArg = -1;
    /**
     * These codes serve both as runtime-permission request codes and as the selector that
     * requestSavePermission and onRequestPermissionsResult map to RINGTONE, NOTIFICATION_SOUND or
     * ALARM_SOUND.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Second step of setting a sound, after write-settings access. If storage permission is
     * already granted, the sound is applied at once. If the platform wants a rationale, an
     * explanation dialog is shown first. Otherwise the permission is requested directly, and the
     * answer arrives in onRequestPermissionsResult with the same request code.
     */
    private void requestSavePermission(final int request, final int index) {
        pendingRequestCode = request;
        pendingArg = index;
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Requests with pendingRequestCode, which still equals request
                                    // unless another request replaced it while the dialog was
                                    // open.
                                    ActivityCompat.requestPermissions(Audio529232.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                // Any button other than positive drops the pending request, so a
                                // later grant for another purpose cannot apply this index.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingArg = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request);
            }
        } else {
            // An unknown request code does nothing here but still clears the pending state below.
            switch (request) {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(index, RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(index, NOTIFICATION_SOUND);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsSound(index, ALARM_SOUND);
                    break;
            }
            pendingRequestCode = -1;
            pendingArg = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone is only set on a phone;
     * each failure shows its own toast. On success, the item, the audio folder and the type go to
     * SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts are registered for
     * SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int type) {
        final String sdcardStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardStatus)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio529232.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone needs telephony; notification and alarm sounds are
                        // allowed on devices without it.
                        if (!isPhoneSupported() && type == RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fennelix.tahsin.quran.mp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fennelix.tahsin.quran.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.fennelix.tahsin.quran.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio529232.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio529232.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio529232.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio529232_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Returns false while the cache service is unbound or the filename is null or empty; otherwise
     * it checks that the file exists at the path the service resolves.
     */
    private boolean isCachedFileAvailable(final String filename) {
        return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Runs CacheSyncTask once both the cache service and the playlist are in place. A pass still
     * running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist and the
     * player. It clears the saved flag when caching is off or the file is gone, promotes
     * DOWNLOADED entries to saved or resets them to NONE, and re-enqueues QUEUED downloads. It
     * also stops stale PLAYING and STREAMING marks and stamps the player's current track with its
     * live state. It returns whether anything was written, so onPostExecute refreshes the list
     * only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground reads it without a null check.
         */
        Audio529232 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both cache preferences are read once per run, so a setting changed during the
                // pass takes effect on the next run.
                final boolean cacheAudio = CachePreferences.isCacheEnabled();
                final boolean queueAudio = CachePreferences.isQueueEnabled();
                if (activity.audioService != null) {
                    final boolean sameList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, the current item is the empty
                    // placeholder, so matched compares each track against an empty item rather
                    // than against a track of that other list.
                    final AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i += 1) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean matched = item.matches(currentItem);
                            // Only tracks that already have a cache entry are reconciled; tracks
                            // the cache has never seen are not touched by this block.
                            if (activity.cacheService.hasEntry(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A saved entry stays saved only while caching is enabled and its
                                // file is still on disk; otherwise the flag is cleared.
                                if (cacheItem.saved) {
                                    final boolean mustHaveFile = cacheAudio && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (!mustHaveFile) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean mustHaveFile = cacheAudio && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (mustHaveFile) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With queueing enabled, a QUEUED entry is handed back to the
                                // download queue, but only for downloadable tracks that are not
                                // live streams.
                                if (queueAudio && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !matched)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other player state, continue leaves
                            // its status as it is.
                            if (sameList && matched) {
                                final CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the saved and downloaded reconciliation runs.
                    // Entries that need no change continue past the changed flag, so it is set
                    // only when something was written.
                    final int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i += 1) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (activity.cacheService.hasEntry(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.saved) {
                                    final boolean mustHaveFile = cacheAudio && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (mustHaveFile) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    final boolean mustHaveFile = cacheAudio && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (mustHaveFile) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // Skipped when the task was cancelled (onStop cancels it), when nothing changed, or
            // when there is no list to refresh.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Seek bar
    private SeekBar seekBar;
    /**
     * The player views are looked up lazily the first time a setter needs them. playTrack and
     * onStop set some of them back to null, which forces a fresh lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate resolves it through ThemeHelper. Share uses the station name as a fallback
     * when no track text can be built.
     */
    int stationId = -1;

    /**
     * If the view cannot be found, the text is dropped silently; the same applies to setTotalTime.
     */
    private void setCurrentTime(final String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(final String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved and compared title stays current
     * even when the title view is missing.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Zeroes the bar and shows "0:00". It is used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The pause button is visible only when playing is true and the service is playing this
     * playlist; in every other case the play button is visible. Exactly one of the two is shown at
     * a time.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean playlistPlaying = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any unknown mode, sets the shuffle drawable and activeTint. SHUFFLE keeps
     * the current drawable and uses defaultTint. The tint is applied with SRC_IN, so it replaces
     * the icon's own colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        int tint;
        final ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;
                case SHUFFLE:
                    tint = defaultTint;
                    break;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist first and shuffles it when turning shuffle on. It
     * then applies the mode to the service's playlist, which is shuffled only when hasSameOrder
     * says it differs from the local one or when there is no local list. This keeps a shared or
     * equal list from being shuffled twice. Finally the mode is persisted in getPrefs and the
     * optional toast is shown.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                if (playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    needsShuffle = true;
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PROPERTY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted with
     * defaultTint. OFF, and any unknown mode, shows the repeat icon tinted with activeTint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        int tint;
        final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = defaultTint;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = defaultTint;
                    break;
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = activeTint;
                    break;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, then to the local playlist, then to the indicator and the
     * preferences. Because getRepeatMode reads the preferences, the stored value is what later
     * menus and toggles see.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PROPERTY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf returns a constant or throws
     * IllegalArgumentException for a name that is not one, so the playlist, service and OFF
     * fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String repeatModeString = prefs.getString(PROPERTY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String shuffleModeString = prefs.getString(PROPERTY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Receives the result of AssetInfoTask or RemoteInfoTask for a regular track. A loaded track's
     * tags go to Audio529232_TrackInfoCallback. A cancellation or error clears infoTask and
     * pendingItem and posts removal of the progress dialog through the activity's handler.
     */
    private class TrackInfoTaskCallback implements RemoteInfoCallback {
        private final AudioItem item;
        private final Audio529232 activity;

        public TrackInfoTaskCallback(final Audio529232 audioActivity, final AudioItem audioItem) {
            activity = audioActivity;
            item = audioItem;
        }

        @Override public final void onLoadedTrack(final LoadedTrack track) {
            if (activity != null) {
                new Audio529232_TrackInfoCallback(activity, item).onTrackInfo(track.metadata);
            }
        }

        @Override public void onCancelled() {
            if (activity != null) {
                activity.infoTask = null;
                activity.pendingItem = null;
                if (activity.handler != null) {
                    activity.handler.post(new Runnable() {
                        @Override public void run() {
                            // removeDialog, not dismiss, so the cached progress dialog is
                            // discarded and the next showDialog creates it again.
                            activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }

        @Override public final void onError(final boolean cancelled, final String taskResult) {
            if (activity != null) {
                activity.infoTask = null;
                activity.pendingItem = null;
                if (activity.handler != null) {
                    activity.handler.post(new Audio529232_TrackInfoFailure(activity));
                }
            }
        }
    }

    /**
     * Same contract as TrackInfoTaskCallback, but attached to LiveStreamInfoTask for live-stream
     * items.
     */
    private class LiveStreamCallback implements RemoteInfoCallback {
        private final AudioItem item;
        private final Audio529232 activity;

        public LiveStreamCallback(final Audio529232 audioActivity, final AudioItem audioItem) {
            activity = audioActivity;
            item = audioItem;
        }

        @Override public final void onLoadedTrack(final LoadedTrack track) {
            if (activity != null) {
                activity.showTrackInfo(item, track);
            }
        }

        @Override public final void onCancelled() {
            if (activity != null) {
                activity.infoTask = null;
                activity.pendingItem = null;
                if (activity.handler != null) {
                    activity.handler.post(new Runnable() {
                        @Override public void run() {
                            activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }

        @Override public final void onError(final boolean cancelled, final String taskResult) {
            if (activity != null) {
                activity.infoTask = null;
                activity.pendingItem = null;
                if (activity.handler != null) {
                    activity.handler.post(new Audio529232_TrackInfoFailure(activity));
                }
            }
        }
    }

    /**
     * Clears the fetch state at once and then does all dialog work in a posted runnable on the
     * handler's thread. The runnable removes the progress dialog, fills the trackInfo fields and
     * shows the track info dialog, whose onPrepareDialog reads those fields. Artist, album and
     * year are blanked, so those sections are hidden in the dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadedTrack track) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String info;
                    final String newLine = System.getProperty("line.separator");
                    Audio529232.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // LoadedTrack.empty() is compared by reference as the no-data marker; that
                    // case shows only the title and description, with no status block.
                    if (track != null && track != LoadedTrack.empty()) {
                        final String description = track.getSongTitle();
                        boolean hasDescription;
                        if (description.length() > 0) {
                            hasDescription = true;
                        } else {
                            hasDescription = false;
                        }
                        if (hasDescription) {
                            // With a description, the title field carries the title, a blank line
                            // and the description; for example, "News" and "Hourly" give "News",
                            // an empty line, then "Hourly".
                            trackInfoTitle = audioItem.title + newLine + newLine + track.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero onlineStatus selects the online label. The block below lists
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line, using the platform line separator.
                        boolean onlineStatus = track.onlineStatus != 0;
                        int statusResId;
                        if (onlineStatus) {
                            statusResId = R.string.metadata_status_online;
                        } else {
                            statusResId = R.string.metadata_status_offline;
                        }
                        String status = getString(statusResId);
                        String currentListeners = getString(R.string.metadata_current_listeners, new Object[]{track.currentListeners, track.uniqueListeners});
                        String peakListeners = getString(R.string.metadata_peak_listeners, new Object[]{track.peakListeners});
                        String maxListeners = getString(R.string.metadata_max_listeners, new Object[]{track.maxListeners});
                        String bitrate = getString(R.string.metadata_bitrate, new Object[]{track.bitrate});

                        info = status + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
                    } else {
                        trackInfoTitle = audioItem.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A newly shown dialog starts at the top; only a saved instance state brings
                    // back an earlier scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio529232.this.showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * Ends the track info request: its task and item are dropped and its progress dialog removed.
     */
    void dismissProgressDialog() {
        infoTask = null;
        pendingItem = null;
        removeDialog(GETTING_TRACK_INFO_DIALOG);
    }

    /**
     * When the service connects: keep its instance, refresh the player area, and start the pause
     * blink if it is paused on this playlist. An empty service is given this playlist. A service
     * already holding an isSame list shares its instance with this activity and the adapter. Any
     * pending automatic play is then honoured, and the mode indicators are redrawn last.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            final LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isServicePlayingPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist, so
                // the transport buttons have something to play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playTrack = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's instance means the rows show the service's current
                    // index and state. A different, non-empty service playlist is left as it is,
                    // so its playback continues.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playTrack = 0;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The automatic start is consumed here, by refreshList's rule, and both markers
                // are reset, so refreshList will not start the track a second time.
                if (autoPlayTrack >= 0) {
                    if (audioService.isLoading() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // switchTo runs before mergeAndDelete with the older per-activity file name. Losing
            // the connection also drops pendingCacheItem.
            final LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;
            cacheService.switchTo(CACHE_FILENAME);
            cacheService.mergeAndDelete(OLD_CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    /**
     * Sets the playlist's current index, then looks up the row's item through the adapter, so
     * recyclerView must already exist from onCreate. Only when the item and the service both exist
     * is the playlist handed to the service and a play intent started for that index. If the
     * service is not bound, playback is still requested but the UI refresh waits for the bind
     * callback.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playTrack = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Setting the title view to null forces setTrackTitle to look it up again when the new
            // track's title arrives.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Sends the playlist manager an empty playlist carrying the key, AUTOMATIC update mode, the
     * stored modes and this class name as id, together with the resource array ids it builds the
     * tracks from. SAVE_AFTER_EXPANDING makes the manager save the result. The outcome arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and either one stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio529232_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistKey = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio529232_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio529232_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio529232_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio529232_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio529232_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row that savePrefs stored. A pending automatic start then plays only if the service is
     * loading, or is paused on a different playlist. The request is consumed either way; for
     * example, a service paused on this same list keeps its position and autoPlayTrack becomes -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio529232));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(PROPERTY_LIST_POSN, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    final boolean sameAsService = playlist.isSame(audioService.getPlaylist());
                    if (audioService.isLoading() || (audioService.isPaused() && !sameAsService)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    final boolean sameAsService = playlist.isSame(audioService.getPlaylist());
                    if (audioService.isLoading() || (audioService.isPaused() && !sameAsService)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    // Keeps the player service on the same track when a newly loaded playlist replaces the current one
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // When the service holds no playlist, the new one is simply handed over. Otherwise the new
        // list first receives the service's current track and playback state.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Used when the service's playlist is not the very instance held here. If it
                // isSame the new list, the service's current track is located in the new list; a
                // playlist unrelated to the new one returns early and keeps playing.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when it still points at the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first as an item and then by URL, and an unknown item gives -1.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid leaves the new list's current index untouched
                    // rather than setting it to -1.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playTrack = 0;
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // The item id of each entry is the playlist index, and onContextItemSelected reads it
        // back. The track info entry is offered only when the row has an item, and the ringtone
        // entry only on devices with a phone.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                final AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && isPhoneSupported()) {
                    menu.add(SET_RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(SET_NOTIFICATION_SOUND_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(SET_ALARM_SOUND_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(PLAYLIST_ITEM_SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
                }
                // Playback and cache entries for the row's state; their handlers act on these states.
                final boolean current = audioService != null && playlist.isSame(audioService.getPlaylist())
                    && playlist.isCurrentItem(index) && !audioService.isStopped();
                if (current && audioService.isPlaying()) {
                    menu.add(PLAYLIST_ITEM_PAUSE_MENU_GROUP, index, 0, R.string.audio_context_menu_pause);
                } else if (current && audioService.isPaused()) {
                    menu.add(PLAYLIST_ITEM_RESUME_MENU_GROUP, index, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(PLAYLIST_ITEM_PLAY_MENU_GROUP, index, 0, R.string.audio_context_menu_play);
                }
                final CacheItem cacheItem = cacheService != null && item != null ? cacheService.getItem(item.url) : CacheItem.empty();
                if (current) {
                    menu.add(PLAYLIST_ITEM_STOP_MENU_GROUP, index, 0, R.string.audio_context_menu_stop);
                }
                if (current || cacheItem.progress > 0) {
                    menu.add(PLAYLIST_ITEM_CLEAR_RESUME_MENU_GROUP, index, 0, R.string.audio_context_menu_clear_resume);
                }
                if (cacheService != null && item != null && item.isCacheable()) {
                    if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(PLAYLIST_ITEM_STOP_DOWNLOAD_MENU_GROUP, index, 0, R.string.audio_context_menu_stop_download);
                    } else if (cacheService.isCached(item.url)) {
                        menu.add(PLAYLIST_ITEM_DELETE_MENU_GROUP, index, 0, R.string.audio_context_menu_delete);
                    } else {
                        menu.add(PLAYLIST_ITEM_SAVE_MENU_GROUP, index, 0, R.string.audio_context_menu_save);
                        menu.add(PLAYLIST_ITEM_QUEUE_MENU_GROUP, index, 0, R.string.audio_context_menu_queue);
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null URL or one equal to lastBadStatusUrl. onPrepareDialog uses it to
     * choose between starting a live-stream fetch and showing the info dialog with no metadata.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Reuses one Toast, so rapid mode toggles replace the visible text instead of queueing a toast
     * for each click.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio529232_activity_title); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isDetailActivity() { return false; }
    /**
     * Reports the parent as reachable exactly when the shared helper reports the "material" key as
     * available.
     */
    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If access is now granted and a request is
     * still pending, the flow goes on to the storage-permission step; otherwise the pending
     * request is dropped. Every result still goes to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingArg != -1) {
                        requestSavePermission(pendingRequestCode, pendingArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts the current index, or 0 without a
     * playlist. Pause and stop forward to the service. Prev and next go to the service only while
     * it plays this playlist; otherwise they just move the local selection and redraw the list,
     * without starting playback. The two indicators toggle shuffle and cycle the repeat mode.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playTrack = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    // The player type extra is always 0 here, regardless of the playerType field
                    // read in onStart.
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Moving the selection without a service changes only the playlist's current
                    // index; the adapter refresh shows the new highlighted row.
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.RepeatMode newRepeatMode;
                String toastMessage;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step shows
                // its own toast.
                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, toastMessage);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, toastMessage);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(newRepeatMode, toastMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Entries added by this activity carry a playlist index (0 or more) as item id, so -1
        // marks an item that is not one of ours and goes straight to the superclass.
        final int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Only records pendingItem and shows the progress dialog; onPrepareDialog then starts
            // the fetch that suits the item's type.
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(playlistIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;

            // Two-step permission flow: without write-settings access, the user is first sent to
            // the system screen, and onActivityResult then continues with requestSavePermission
            // for the same index.
            case SET_RINGTONE_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(RINGTONE_REQUEST_CODE, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, playlistIndex);
                    }
                }
                return true;

            case SET_NOTIFICATION_SOUND_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(NOTIFICATION_REQUEST_CODE, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, playlistIndex);
                    }
                }
                return true;

            case SET_ALARM_SOUND_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSavePermission(ALARM_REQUEST_CODE, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, playlistIndex);
                    }
                }
                return true;

            // Builds a plain-text ACTION_SEND intent from describeItem. If the text comes out
            // empty, the station name takes its place.
            case PLAYLIST_ITEM_SHARE_MENU_GROUP:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            String message = describeItem(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeHelper.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Builds an AudioService play intent for this row, carrying the playlist id, the
            // manager's action prefix, the title and a nested PendingIntent that reloads the saved
            // playlist, and wraps it in a PendingIntent. The cache service fires it after the
            // download, so the track can start even if this activity has gone.
            case PLAYLIST_ITEM_SAVE_MENU_GROUP:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(playlistIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        final int requestCode = DownloadRequestCodes.nextCode();
                        final Playlist currentPlaylist = playlist;
                        final String title = selectedItem.title;
                        final Intent playPendingIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        playPendingIntent.putExtra(EXTRA_TRACK_INDEX, playlistIndex);
                        playPendingIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playPendingIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playPendingIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio529232_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playPendingIntent.putExtra(EXTRA_TITLE, title);
                        }
                        final Intent loadIntent = Audio529232_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Each PendingIntent gets its own code from nextCode, because the system
                        // treats PendingIntents with the same request code and matching intent as
                        // one and ignores differing extras; separate saves would otherwise share
                        // one intent.
                        playPendingIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, DownloadRequestCodes.nextCode(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playPendingIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // travels as ACTION_CACHE_DOWNLOAD with autoplay set and the
                            // PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true, pendingIntent);
                            } else {
                                final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Queues the download without autoplay, using the bound service when there is one and
            // otherwise an intent with AUTOPLAY false.
            case PLAYLIST_ITEM_QUEUE_MENU_GROUP:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(playlistIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedItem.url);
                        } else {
                            final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Needs the bound cache service; there is no intent fallback for cancelling.
            case PLAYLIST_ITEM_STOP_DOWNLOAD_MENU_GROUP:
                if (playlist != null && cacheService != null) {
                    final AudioItem stopItem = playlist.getItem(playlistIndex);
                    if (stopItem != null) {
                        cacheService.cancelDownload(stopItem.url);
                    }
                }
                return true;

            case PLAYLIST_ITEM_PLAY_MENU_GROUP:
            case PLAYLIST_ITEM_RESUME_MENU_GROUP:
                playTrack(playlistIndex);
                return true;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current item, so another list's playback is never interrupted from here.
            case PLAYLIST_ITEM_PAUSE_MENU_GROUP:
                if (audioService != null && playlist != null
                    && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentItem(playlistIndex)) {
                    audioService.playTrack = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case PLAYLIST_ITEM_STOP_MENU_GROUP:
                if (audioService != null && playlist != null
                    && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentItem(playlistIndex)) {
                    audioService.playTrack = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // For the service's current track, playback seeks to 0 and the stored progress is
            // cleared. For any other track, only the stored progress is cleared, which needs the
            // cache service. The list is redrawn only when something changed.
            case PLAYLIST_ITEM_CLEAR_RESUME_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean success = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentItem(playlistIndex)) {
                        audioService.playTrack = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(playlistIndex), 0);
                        }
                        success = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(playlistIndex), 0);
                        success = true;
                    }
                    if (success) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file, directly through the bound service or with an
            // ACTION_CACHE_DELETE intent.
            case PLAYLIST_ITEM_DELETE_MENU_GROUP:
                if (playlist != null) {
                    final AudioItem deleteItem = playlist.getItem(playlistIndex);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.url);
                        } else {
                            final Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, deleteItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores saved dialog and
     * menu state. It then obtains the playlist: if the manager is idle, an expandable playlist is
     * loaded in the background, while a fixed one is built at once from resource arrays. If the
     * manager is busy, the pending result is left to PlaylistManagerReceiver, which onStart
     * registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio529232_activity_title);
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, which leaves the inflated root with the id from its own layout
            // file.
            controlsStub.setInflatedId(-1);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        /* populate list */
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = ThemeHelper.getStationId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadStatusUrl = savedInstanceState.getString(PROPERTY_BAD_HTML);
            // A pending item means the info fetch was interrupted, so it counts as track info that
            // must be brought back.
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_SPINNER);
            refreshEnabled = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        /* populate list if layout is ready */
        autoPlayPending = false;
        // Starting a new load while the manager is still loading or expanding would duplicate the
        // work, so this branch runs only when it is idle.
        if (!Audio529232_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio529232_track_types, R.array.Audio529232_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                long maxAgeMillis;
                if (!showingTrackInfo && !trackInfoPending) {
                    // 86400000 ms is 24 hours; the age limit drops to 0 when a track info dialog
                    // must be restored.
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistKey = PLAYLIST_KEY;
                final Playlist.Builder loadedBuilder = builder.fromResources(
                    this,
                    R.array.Audio529232_track_files,
                    R.array.Audio529232_track_titles,
                    R.array.Audio529232_track_descriptions,
                    R.array.Audio529232_track_types);
                // The fixed playlist receives the same key, update mode, stored modes and id that
                // expandPlaylist uses, so isSame comparisons with the service treat both paths
                // alike.
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.playlistId = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        } else {
            // On recreation the flags come from the saved state; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio529232_track_types, R.array.Audio529232_track_files);
                refreshEnabled = playlistExpandable;
            }
            // Restarts the refresh animation for an expansion that began before recreation; its
            // result still arrives through the receiver.
            if (Audio529232_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff is the value applyToolbarTheme treats as "no colour given", so the tints are
        // resolved from the toolbar theme.
        applyToolbarTheme(0xffffffff);
    }

    /**
     * Managed dialogs are created once per id and kept by the activity. That is why their content
     * is set in onPrepareDialog and why the progress dialog is dropped with removeDialog, so the
     * next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public final void onClick(final DialogInterface dialog, final int which) {
                            // Dismissing or cancelling the info dialog clears showingTrackInfo, so
                            // it is not shown again after the next recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case GETTING_TRACK_INFO_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch and drops its
                        // state. If no task has started yet, the method does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps or removes the share and refresh items according to the flags. For refresh it also
     * stores the menu item and replays an animation that was requested before the menu existed. It
     * finishes with the superclass's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnMenu) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be reset to null when the item is removed, or the animation calls
        // would act on an item that is no longer in the menu.
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Unbinding is already done in onStop; here the fetch is cancelled and the service
        // reference dropped so that late callbacks find null.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and then expands the playlist again from resources. The
     * repeat items apply only when a playlist exists. Share builds text from the service's track
     * if it has one, otherwise from the local current item, otherwise from the station name. Stop
     * forwards to the service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePrefs();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder title (no_track) is not shared as if it were a real track.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getStationName(this, stationId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle items report handled as false, so super.onOptionsItemSelected also
                // runs after the mode is set.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent audioIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePrefs();
        retainingInstance = false;
    }

    /**
     * Filled by showTrackInfo or restored in onCreate, read by onPrepareDialog, and written back
     * by onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Runs on every showDialog. For the info dialog, it fills the title (with a fallback text) and
     * shows each section only when its text is non-empty, hiding the heading and divider line
     * together with the text. For the progress dialog, it starts the fetch that suits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog existingDialog) {
        super.onPrepareDialog(id, existingDialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Without showingTrackInfo or an inflated view, the cached dialog keeps whatever
                // content it had before.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        String titleText;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        trackTitleView.setText(titleText);
                    }

                    boolean hasText;
                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        hasText = true;
                    } else {
                        hasText = false;
                    }
                    if (hasText) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        hasText = true;
                    } else {
                        hasText = false;
                    }
                    if (hasText) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        hasText = true;
                    } else {
                        hasText = false;
                    }
                    if (hasText) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    final View metaHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View metaLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView metaView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        hasText = true;
                    } else {
                        hasText = false;
                    }
                    if (hasText) {
                        if (metaHeadingView != null) {
                            metaHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (metaLineView != null) {
                            metaLineView.setVisibility(View.VISIBLE);
                        }
                        if (metaView != null) {
                            metaView.setText(trackInfoShoutcast);
                            metaView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (metaHeadingView != null) {
                            metaHeadingView.setVisibility(View.GONE);
                        }
                        if (metaLineView != null) {
                            metaLineView.setVisibility(View.GONE);
                        }
                        if (metaView != null) {
                            metaView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        hasText = true;
                    } else {
                        hasText = false;
                    }
                    if (hasText) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout. Before layout the
                                // content has no height and scrollTo would have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Live streams use LiveStreamInfoTask unless isNewHtml says the URL should not be
                // fetched, in which case the dialog opens without metadata. Assets are read
                // through an asset file descriptor, and any other item is fetched by URL with
                // RemoteInfoTask.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            final LiveStreamCallback callbackWrapper = new LiveStreamCallback(this, item);
                            final LiveStreamInfoTask liveTask = new LiveStreamInfoTask(callbackWrapper, new Audio529232_LiveStreamInfoListener(this, item));
                            infoTask = liveTask;
                            liveTask.execute(new String[]{item.url});
                        } else {
                            handler.post(new Audio529232_ShowTrackInfoWithoutMetadata(this, item));
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoTaskCallback callbackWrapper = new TrackInfoTaskCallback(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callbackWrapper);
                            infoTask = assetTask;
                            try {
                                final String url = item.url;
                                // A dialog restored before the playlist has loaded again has no
                                // folder, so the open fails and the error path below runs.
                                final String audioFolder = playlist != null ? playlist.audioFolder : null;
                                final String path;
                                // The asset path is the audio folder joined with the item URL:
                                // folder "audio" and URL "a.mp3" give "audio/a.mp3", while a null
                                // or empty folder uses "a.mp3" alone.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + url;
                                } else {
                                    path = url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(callbackWrapper);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Nothing is pending, for example after a cancel, so the progress dialog is
                    // removed on the next loop pass instead of spinning forever.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu items from the stored modes each time the menu is
     * shown, so they match the toggles made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int checkItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkItem = R.id.shuffle_mode_off;
                } else {
                    checkItem = R.id.shuffle_mode_on;
                }
                final MenuItem menuItem = subMenu.findItem(checkItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int checkItemId;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem menuItem = subMenu.findItem(checkItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant applies the pending sound to pendingArg, and a denial does nothing. The pending
     * state is cleared after every code, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
        final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingArg, RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingArg, NOTIFICATION_SOUND);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingArg, ALARM_SOUND);
                }
                break;
            default:
                // All other requests have no custom handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingArg = -1;
    }

    /**
     * Broadcast by SetRingtoneService; onStart registers both actions for SetRingtoneReceiver.
     */
    private static final String RINGTONE_SET = "com.fennelix.tahsin.quran.mp3.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR_ACTION = "com.fennelix.tahsin.quran.mp3.SetRingtoneService.ERROR";

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload. An EXPANDED status means expanding again, SAVED means
        // loading the saved file no older than 24 hours, and any other status changes nothing.
        if (playlistExpandable) {
            AdLoader.resume();
            final PlaylistStatus fileStatus = Audio529232_PlaylistManager.loadStatus(this);
            if (fileStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (fileStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the superclass decides what to retain; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set, so a restore without it leaves the fetch idle.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(PROPERTY_BAD_HTML, lastBadStatusUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollViewParent = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewParent != null) {
                trackInfoScrollY = scrollViewParent.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_SPINNER, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshEnabled);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the audio service unless a bind is done or under way, registers
     * the three local receivers and redraws the player area. Binding is asynchronous, so the
     * redraw at the end runs without the service on a first start and runs again in
     * onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent(ACTION_START_AUDIO_SERVICE, null, Audio529232.this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(STATE_CHANGED_ACTION);
            intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            intentFilter.addAction(POSITION_CHANGED_ACTION);
            intentFilter.addAction(TRACK_CHANGED_ACTION);
            intentFilter.addAction(AUDIO_ERROR_ACTION);
            // Adding CATEGORY_DEFAULT does not exclude broadcasts that carry no category, because
            // a filter matches when every category of the intent is in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_SET);
            intentFilter.addAction(SET_RINGTONE_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED);
            intentFilter.addAction(PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PLAYLIST_SAVED);
            intentFilter.addAction(PLAYLIST_EXPANDED);
            intentFilter.addAction(PLAYLIST_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * First step for a sound that needs WRITE_SETTINGS. It records the pending request and
     * explains it; the positive button opens the system write-settings screen for this app, whose
     * result returns to onActivityResult. Negative or cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int request, final int index) {
        pendingRequestCode = request;
        pendingArg = index;
        int codeId = R.string.write_settings_permission_request;
        showPermissionDialog(
            getString(codeId),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fennelix.tahsin.quran.mp3"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingArg = -1;
                }
            });
    }

    private void showPermissionDialog(
        final String message,
        final DialogInterface.OnClickListener clickListener,
        final DialogInterface.OnCancelListener cancelListener) {
        // Both callers pass a click listener that switches on BUTTON_POSITIVE and BUTTON_NEGATIVE,
        // so one listener can serve both buttons.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Looks up the seek bar again on each call because onStop sets it to null. While the service
     * plays this playlist, it sets the bar's range, position and times, updates a title that is
     * unknown or shows the no-track text, starts one-second polling during playback, and installs
     * the seek listener. Otherwise it shows the idle state: disabled bar, zero times, the no-track
     * title, no blink, and a redrawn list.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    final boolean updateTitle;
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        updateTitle = true;
                    } else {
                        updateTitle = false;
                    }
                    if (updateTitle) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String timeText;
                    // A position of -1 means the service has none; it is shown as 0 and "0:00"
                    // rather than as a negative time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain, which keeps re-posting itself only
                        // while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls from polling and broadcasts also reach
                        // this listener, so only user drags seek the service; without the check,
                        // every update would seek back to where the bar already is.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // Places the current playlist object in the manager's static slot before starting the
        // save, since the intent carries only the filename. The manager answers with
        // PLAYLIST_SAVED or an ERROR broadcast.
        final Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio529232_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio529232_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only expandable playlists, and not while the manager is already saving or
        // expanding, so two writes of the same file never overlap.
        if (playlistExpandable) {
            if (!Audio529232_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding, also of a bind still waiting for its connection, resets both bind flags so the
        // next onStart binds again. The seek bar and title references are dropped so the next
        // start looks them up fresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheService = null;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Polls the service position and reschedules itself every 1000 ms while playing. It stops at
     * the first tick after playback pauses or stops, or after onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String timeString;
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        // setProgress clamps -1 to the bar's minimum, so the bar shows the start
                        // while the time reads "0:00".
                        seekBar.setProgress(seekPosition);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for RINGTONE_SET and SET_RINGTONE_ERROR_ACTION.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
            } else if (SET_RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the stored modes, line the service up with it and redraw the list; LOADED also saves the
     * playlist and refreshes the player area. NOT_LOADED falls back to expanding from resources.
     * An expansion error, like a successful expansion, stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist currentPlaylist;
            String action = intent.getAction();
            boolean servicePlaying = true;
            if (PLAYLIST_LOADED.equals(action)) {
                // && binds tighter than ||: servicePlaying becomes false when there is no service
                // or when the service holds a non-null playlist different from the current one. A
                // service with a null playlist keeps it true and later receives the new list.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    servicePlaying = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager shares its result through a static slot, not through the broadcast
                // extras; a null slot leaves the current playlist in place.
                currentPlaylist = Audio529232_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    startCacheSync();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playTrack = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isServicePlayingPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    servicePlaying = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio529232_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    startCacheSync();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playTrack = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                final String statusKey = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (statusKey != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant;
                    // only an expansion error changes anything here.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusKey);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist, including when no
     * service is bound. A state change updates the buttons, the blink and the seek bar for that
     * state and then redraws the list so the row markers follow. Position broadcasts move the bar,
     * now-playing text sets the title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if (STATE_CHANGED_ACTION.equals(action)) {
                String stateKey = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown one, so the service must always send a
                // valid name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateKey);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // After a stop, a real track title is blanked, while the no-track
                        // placeholder is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED_ACTION.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no-track placeholder. A stopped service blanks the title
                // instead of showing the old track's text, except when the title already shows the
                // placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Stopped, display nothing
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (TRACK_CHANGED_ACTION.equals(action)) {
            } else if (AUDIO_ERROR_ACTION.equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A background of 0xffffffff is treated as "no colour", and the controls bar keeps its own
     * background; the tints are reapplied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(final int background, final int titleTextColor) {
        LinearLayout layout;
        if (background != 0xffffffff) {
            toolbarColor = background;
            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarTheme(titleTextColor);
    }

    /**
     * With the 0xffffffff sentinel, defaultTint comes from the toolbar theme's primary colour, and
     * an unresolved attribute (resId 0) keeps the previous value; any other colour is used as is.
     * activeTint is the theme's tint with defaultTint as fallback. The transport icons and texts
     * get defaultTint, and the shuffle and repeat indicators get activeTint.
     */
    private void applyToolbarTheme(final int titleTextColor) {
        if (titleTextColor == 0xffffffff) {
            final int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                final android.content.res.Resources.Theme theme = ThemeUtils.resolveTheme(this, resId);
                defaultTint = ThemeUtils.getPrimaryColor(theme);
            }
        } else {
            defaultTint = titleTextColor;
        }
        activeTint = defaultTint;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            final android.content.res.Resources.Theme theme = ThemeUtils.resolveTheme(this, resId);
            activeTint = ThemeUtils.getTintColor(theme, defaultTint);
        }
        int[] iconIds = new int[]{
            R.id.play,
            R.id.pause,
            R.id.prev,
            R.id.next
        };
        ImageView icon;
        for (int id : iconIds) {
            icon = (ImageView)findViewById(id);
            if (icon != null) {
                icon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
            }
        }
        int[] textIds = new int[]{
            R.id.track_title,
            R.id.time_current,
            R.id.time_total
        };
        TextView text;
        for (int id : textIds) {
            text = (TextView)findViewById(id);
            if (text != null) {
                text.setTextColor(defaultTint);
            }
        }
        int[] activeIds = new int[]{
            R.id.indicator_shuffle,
            R.id.indicator_repeat,
        };
        for (int id : activeIds) {
            icon = (ImageView)findViewById(id);
            if (icon != null) {
                icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the content layout; onCreate's view lookups and the controls stub
        // all come from it.
        setContentView(R.layout.audio_main);
    }
}

/*
 * Runs playlist jobs on an IntentService worker thread, one Intent at a time: load a cached
 * playlist, expand the current one, save it, or cancel. Load reads a cache file through
 * PlaylistLoader and rejects it when it is older than a maximum age. Both load and expand hand
 * their result to AudioService, to the static currentPlaylist and to a local broadcast. Expand
 * rebuilds currentPlaylist with a Builder from four resource string arrays and can then save it.
 * Every step records progress through setStatus(), which also writes it to shared preferences so
 * the static query methods can read it without a service instance.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fennelix.tahsin.quran.mp3.Playlist.Builder;
import com.fennelix.tahsin.quran.mp3.Playlist.PlaylistLoader;
import com.fennelix.tahsin.quran.mp3.Playlist.PlaylistLoader.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads a Playlist from a local cache, expands the current Playlist from
 * resource arrays, or saves the current Playlist to a local cache, according to the
 * Intent passed to onHandleIntent().
 */
public class Audio530374_PlaylistManager extends IntentService {
    /**
     * Each action string selects a branch in onHandleIntent, except ACTION_CANCEL_PLAYLIST, which
     * takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager.action.CANCEL";
    /**
     * Serves as the shared preferences file name and as the prefix of every broadcast action, and
     * getPrefix() returns it.
     */
    private static final String PREF_FILE_NAME = "com.fennelix.tahsin.quran.mp3.Audio530374.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.fennelix.tahsin.quran.mp3.PlaylistManager";

    /**
     * A max age of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * Each of these four ids must name a string array resource, read with getStringArray in the
     * expand branch; an absent extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =  PREF_FILE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =  PREF_FILE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =  PREF_FILE_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =  PREF_FILE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =  PREF_FILE_NAME + ".broadcast.ERROR";
    // this field is also persisted in shared preferences by setStatus()
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance, which is destroyed once its queue is empty;
     * only successful loads and expansions and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread is using them.
     */
    private volatile PlaylistLoader loader;
    private volatile Builder expander;
    /**
     * Set by a cancel Intent and checked by the load and expand branches between steps.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any Intent is handled; every broadcast goes through
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /** Static Methods ***************************************************************************/
    /** Creates an Intent to load a playlist */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The max age is 0, so a load started from this Intent accepts the cached playlist however
        // old it is.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Audio530374_PlaylistManager.class);
        intent.putExtra(Audio530374_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio530374_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Reads the PlaylistManager's status from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Returns UNKNOWN when no STATUS key exists; the stored value is whatever setStatus last
        // wrote with name(), so valueOf maps it back to the same constant.
        PlaylistStatus plstatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                String name = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                plstatus = PlaylistStatus.valueOf(name);
            }
        }
        return plstatus;
    }
    /**
     * Returns the prefix of the names used by this service
     */
    public static String getPrefix() {
        return PREF_FILE_NAME + ".";
    }

    /**
     * Sets the current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The next expand or save Intent works from the playlist set here.
        currentPlaylist = playlist;
    }

    /** End of Static Methods ********************************************************************/

    public Audio530374_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio530374_PlaylistManager");
    }

    /** Private Methods **************************************************************************/
    /**
     * Loads The Playlist from a local cache
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        PlaylistStatus plstatus;
        // Stored in the field before load() runs, so a cancel arriving in onStartCommand can mark
        // this loader cancelled mid-load.
        loader = new PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // No status is set here, so the status stays LOADING from onHandleIntent, and that
                // is what a NOT_LOADED broadcast then carries.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading was cancelled or failed, just return null
                    return playlist;
                }
                // With the default max age of 86,400,000 ms, a cache stamped 25 hours before now
                // has age 90,000,000, which exceeds the limit and yields STALE; a timestamp in the
                // future gives a negative age and is also treated as stale.
                long age = now - loader.timestamp;
                if (maxAgeInMs > 0) {
                    // the cached playlist is too old
                    if (age < 0 || age > maxAgeInMs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // fresh playlist
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
               } catch (FileNotFoundException ex) {
                // A missing cache file gives NOT_FOUND and a null result, which onHandleIntent
                // reports as NOT_LOADED.
                plstatus = PlaylistStatus.NOT_FOUND;
                setStatus(plstatus);
            } catch (IOException ex) {
                ex.printStackTrace();
                plstatus = PlaylistStatus.ERROR_LOADING;
                setStatus(plstatus);
            }
        }
        return playlist;
    }
    /**
     * Saves The Playlist to a local cache
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left in the field by an earlier load, so later cancels reach
            // this save instead.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // SAVED is set only after save() returns; an IOException skips the return and
                    // falls through to the error tail.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast a message to the outside world
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Updates the field first, because broadcastError reads it; commit() writes synchronously,
     * which suits callers that all run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // persists the status
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME,  Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }
    /**
     * Broadcasts an error to listening clients
     */
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS comes from the status field, so callers set the failing status before
        // calling; filename and playlist id are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /** End of Private Methods *******************************************************************/
    /** Static Methods ***************************************************************************/
    /**
     * Gets the most recently loaded/expanded playlist
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expansion succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Returns true if this service is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the persisted status rather than the field, so it answers from any context, even
        // after the service is gone, with the last status stored.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns true if this service is loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus plstatus = readStatus(ctx);
        return (plstatus == PlaylistStatus.LOADING) || (plstatus == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns true if this service is saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus plstatus = readStatus(ctx);
        return (plstatus == PlaylistStatus.SAVING) || (plstatus == PlaylistStatus.EXPANDING);
    }
    /** Service Methods **************************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
     }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone; otherwise a loader still loading
        // or saving is marked CANCELLED, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            // set cancelled status of loader
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            // set cancelled status of expander
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is validated, so an empty name still
                // passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename))  {
                    playlist = loadPlaylist(filename, maxAgeInMs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // check for cancellation
                if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))  {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // if no errors, broadcast that data is available
                if (playlist != null) {
                    if (playlist != null) {
                        // broadcast a message to the outside world
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed load leaves the
                        // previous playlist for later expand or save Intents.
                        currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader failed or was cancelled without a status change.
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                }
                return;

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a snapshot of currentPlaylist; with none, the expansion fails at once
                // with ERROR_EXPANDING.
                Playlist tplaylist = currentPlaylist;
                Playlist eplaylist = null;
                String playlistId = null;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (tplaylist != null) {
                    playlistId = tplaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes !"".equals(filename) true, so the flag follows the
                    // extra alone and savePlaylist later rejects the null name with ERROR_SAVING;
                    // an empty filename makes the flag false.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // check for cancellation
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tplaylist.id);
                    return;
                } else if (tplaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new Builder takes the id and name, copies info, source, notes and
                        // extras from the template, and gets its tracks from the four arrays
                        // passed side by side to addTracks; keeping it in the field lets a cancel
                        // reach it.
                        expander = new Builder(tplaylist.id, tplaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.info = tplaylist.info;
                            expander.source = tplaylist.source;
                            expander.notes = tplaylist.notes;
                            expander.extras = tplaylist.extras;
                            eplaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // check for cancellation
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // if no errors, broadcast that data is available
                if (eplaylist != null) {
                    // EXPANDED is stored before publishing, so receivers that call isExpanding()
                    // after the broadcast see false.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, currentPlaylist and the broadcast all get the expanded one.
                    AudioService.onPlaylistExpanded(eplaylist);
                    if (eplaylist != null) {
                        // broadcast a message to the outside world
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = eplaylist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, eplaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING,
                    // then SAVED or ERROR_SAVING, with a second broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(eplaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds, whether last loaded, expanded or set
                // directly; savePlaylist sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }


    /**
     * Cancels loading and expanding as soon as a cancel Intent arrives
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread when the Intent arrives, so a cancel can
            // reach a load or expansion still in progress; onHandleIntent would see it only after
            // the current job finished.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancel both loading and expanding playlists
                cancelled = true;
                if (loader != null) {
                    loader.state = StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }
        // The superclass queues every Intent, a cancel included, for onHandleIntent, where the
        // cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    /** End Of Service Methods *******************************************************************/
}

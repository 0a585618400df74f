package com.fennelix.tahsin.quran.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * This class is responsible for loading and saving playlists and expanding them into full playlists
 * containing individual track info such as track title and description. The client requests an
 * operation by sending one of the action commands com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.action.LOAD,
 * com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.action.SAVE, or com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.action.EXPAND
 * to the PlaylistManager. It responds with either com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.broadcast.PLAYLIST_LOADED,
 * com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED,
 * com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.broadcast.PLAYLIST_EXPANDED,
 * com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.broadcast.PLAYLIST_SAVED, or
 * com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.broadcast.ERROR
 *
 * For the LOAD action, include an extra intent field named
 * com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME whose value is of type String, containing the filename of the
 * playlist to load. You can also optionally provide a field named
 * com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS whose value is of type long; an attempt to load the playlist
 * will be abandoned if the playlist is older than the specified maximum age. The default value is 86400000 msec, which is one day (24 hr).
 * A value of 0 or less disables the age check.
 * When the PlaylistManager receives this request it broadcasts either PLAYLIST_LOADED
 * to indicate the fresh playlist has been loaded, or PLAYLIST_NOT_LOADED which
 * indicates no playlist could be loaded. The PlaylistManager does not create a new playlist if it can't load one. The load intent sender is
 * responsible for taking such action.
 *
 * For the EXPAND action, the PlaylistManager expects a current playlist to
 * already have been loaded. That playlist will be expanded from the string array resources whose ids are passed in the extras
 * FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID. After the expansion is complete,
 * the PlaylistManager broadcasts PLAYLIST_EXPANDED. If you include an extra intent
 * field named com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING whose value is true, the PlaylistManager saves the
 * expanded playlist under the name given in com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME.
 * The PlaylistManager broadcasts PLAYLIST_SAVED indicating when the save has completed successfully.
 *
 * For the SAVE action, include an extra intent field named com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME
 * whose value is a String, containing the filename under which to save the current playlist. If the playlist can't be saved,
 * or no filename is given, the PlaylistManager broadcasts ERROR.
 * </p>
 */

public class Audio529232_PlaylistManager extends IntentService {

    /**
     * Every action this service accepts and every broadcast it sends begins with this prefix, so
     * receivers can filter on it; changing it breaks any client that matches the full action
     * strings.
     */
    private static final String ACTION_PREFIX = "com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager.";
    /**
     * The status is kept in this private preferences file so that loadStatus can read it from any
     * context, even after the service has stopped.
     */
    private static final String PREFS_NAME = "com.fennelix.tahsin.quran.mp3.Audio529232.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    // actions supported by this service
    private static final String ACTION_LOAD = //names of intent actions we can receive
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    // opcodes I respond with
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static so the loaded or expanded playlist outlives each service instance; LOAD and EXPAND
     * replace it, while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Once set by a CANCEL intent it is never reset, so every later LOAD or EXPAND on this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio529232_PlaylistManager() {
        super("Audio529232_PlaylistManager");
    }

    /**
     * Construct an intent with a ACTION_LOAD action to start the PlaylistManager service.
     * The intent sets no maximum age for the playlist.
     *
     * @param context Caller's context
     * @param filename Name of the file to load the playlist from
     * @return Intent configured to load a playlist with the specified file name
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent =
                new Intent(
                        ACTION_LOAD,
                        null, context, Audio529232_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age
        // is accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Load the playlist.
     * If for any reason we can't load the playlist or if it's stale, return null and set status.
     * @param filename the name of the playlist file to load
     * @param maxAgeMillisecs max allowed age of the playlist; if its age in msec is greater than this value, set the status to stale and return null.
     * @return null or the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Returns null when the playlist is stale, missing, unreadable, cancelled or failed; the
        // status set here tells the caller which of these it was.
        Playlist result = null;

        // A missing playlist is not treated as a hard error: the status is set and the caller
        // decides what to do. If the status is NOT_FOUND the caller may go on and create new content.

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so a slow load does not count toward the
                // playlist's age.
                long timeLoaded = System.currentTimeMillis();  // check how old it is
                loader.load(this, filename); //throws IOException if there's an issue loading the playlist
                // A cancelled or failed load leaves the status at LOADING and returns null;
                // onHandleIntent then checks the cancellation flags.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillisecs = timeLoaded - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, counts as stale. Example:
                    // maxAge 86400000 with an age of 90000000 gives STALE, and an age of 1000
                    // gives FRESH.
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this); //the returned playlist is populated and ready for use
                        setStatus(PlaylistStatus.FRESH);
                        // The application state is updated here, before onHandleIntent sets
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result); // update the application state
                    }
                }
            } catch (FileNotFoundException e) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Get the status saved in our preferences.
     * @param context caller's context
     * @return status code
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Return the prefix added to the intent actions we send and receive so you know you're getting one of ours.
     *
     * @return the string for the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the given playlist as the current playlist.
     * @param playlist The playlist to designate as current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist under the given file name.
     *    Send out status updates as appropriate.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {

        boolean savedOk = false;

        // A null playlist, a null filename or an empty filename skips the save and ends in
        // ERROR_SAVING.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    //do the save right here. Do not set status until done.
                    loader.save(this, filename); //throws IOException if there's an issue saving
                    savedOk = true;
                    // SAVED is set only after save returns without an exception, so a failed write
                    // never reports success.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // An IOException also ends up here, because savedOk is still false.
        if (!savedOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the status at this point, which is ERROR_SAVING.
            broadcastError(filename, null);
        }

    }

    /**
     * Set the given status in our preferences so anyone can read it immediately, whether or not we're still around.
     * @param statusToSave Status code
     */
    private void setStatus(PlaylistStatus statusToSave) {

        // Kept in a field so broadcastError and onDestroy can read it without going to
        // preferences.
        this.status = statusToSave;  // local copy for faster gets

        SharedPreferences prefsWr =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefsWr != null) {
            SharedPreferences.Editor prefsEdit = prefsWr.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(STATUS_KEY, statusToSave.name());
                // commit writes synchronously, so another component that reads the status right
                // after this call sees the new value.
                prefsEdit.commit();
            }
        }

    }

    /**
     * Broadcast a description of the error
     *
     * Set the common broadcast fields and whichever are non-null that the caller passes in, then send it off.
     *
     * @param filename The playlist file name as a String or null
     * @param playlistId The playlist ID string or null
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast always includes the current status name, so receivers can tell a
        // load, save, expand or cancel failure apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Return the value of the current playlist.
     * @return Reference to the current playlist, or null.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Is the playlist manager expanding a playlist to create the full(er) version?
     * @param context The context passed to us by a caller wanting to know.
     * @return true if the current playlist is expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist manager currently loading or expanding a playlist?
     * @param context The context passed to us by a caller wanting to know.
     * @return true if the current playlist is loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistLoadingStatus = loadStatus(context);
        return playlistLoadingStatus == PlaylistStatus.LOADING ||
                playlistLoadingStatus ==
                        PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist manager currently saving or expanding the current playlist?
     * @param context The context passed to us by a caller wanting to know.
     * @return true if the current playlist is saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistLoadingStatus = loadStatus(context);
        return playlistLoadingStatus ==
                PlaylistStatus.SAVING ||
                playlistLoadingStatus ==
                        PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load or an expansion that is still in progress, unless a save is under way.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish so it does not leave a half-written file; only
        // loading or expanding work is cancelled.
        if (status !=
                PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state =
                    Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);
                final String EXTRA_FILENAME_VALUE = intent.getStringExtra(EXTRA_FILENAME);
                final long EXTRA_MAX_AGE_MILLISECS_VALUE =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                // we need a filename to load from, or we can't possibly load anything, right?
                Playlist loadedPlaylist = null;
                if (EXTRA_FILENAME_VALUE == null || "".equals(EXTRA_FILENAME_VALUE)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(EXTRA_FILENAME_VALUE, null);
                } else {
                    loadedPlaylist = loadPlaylist(EXTRA_FILENAME_VALUE,
                            EXTRA_MAX_AGE_MILLISECS_VALUE);
                    // Cancellation takes priority over the load result, so a playlist loaded
                    // during a cancel is dropped and not broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(EXTRA_FILENAME_VALUE, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                //loaded a fresh one, broadcast it
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes current before the broadcast, so
                                // receivers that call getCurrentPlaylist see it.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, EXTRA_FILENAME_VALUE);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, EXTRA_FILENAME_VALUE);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String EXTRA_FILENAME_VALUE = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever is current, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, EXTRA_FILENAME_VALUE);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // A missing resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for id 0.
                    final int EXTRA_FILES_RES_ID_VALUE = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int EXTRA_TITLES_RES_ID_VALUE = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int
                            EXTRA_DESCRIPTIONS_RES_ID_VALUE =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int
                            EXTRA_TRACK_TYPES_RES_ID_VALUE =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check, and savePlaylist later rejects it
                    // with an error.
                    boolean mustSaveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                    } else {
                        if (playlistToExpand != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null) {
                                    String[] fileList = resources.getStringArray(EXTRA_FILES_RES_ID_VALUE);
                                    String[] titles = resources.getStringArray(EXTRA_TITLES_RES_ID_VALUE);
                                    String[] descriptions = resources.getStringArray(EXTRA_DESCRIPTIONS_RES_ID_VALUE);
                                    String[] trackTypes = resources.getStringArray(EXTRA_TRACK_TYPES_RES_ID_VALUE);

                                    Playlist.Builder builder = expander;
                                    // Playlist-level fields are copied from the loaded playlist,
                                    // so only the track list comes from resources.
                                    builder.info = playlistToExpand.info;
                                    builder.source = playlistToExpand.source;
                                    builder.notes = playlistToExpand.notes;
                                    builder.extras = playlistToExpand.extras;
                                    expandedPlaylist = builder.addTracks(fileList, titles, descriptions,
                                            trackTypes).build();
                                }
                            }

                        }
                    }

                    // A cancel that arrives during the build overrides a successful result.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is given the expanded playlist, which also becomes current
                        // just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist); // update the application state

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Must run before the save below, because savePlaylist is given
                            // expandedPlaylist and the broadcast receivers read currentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (mustSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time and would reach it only after the running work had finished.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels an active loader or expander.
                stopSelf();
            }
        }

        // CANCEL is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}

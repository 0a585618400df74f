/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions share one prefix. LOAD reads a
 * stored playlist through a Playlist.PlaylistLoader, checks its age and makes it the static
 * current playlist. EXPAND builds a new playlist from the current one plus four string-array
 * resources and may then save it, while SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, and the static query
 * methods read it back from there. A CANCEL intent is acted on in onStartCommand on the main
 * thread, by flagging the service and the active loader or builder so that the running request can
 * notice. EXPAND and SAVE need a current playlist, so a LOAD or a setCurrentPlaylist call must
 * come first.
 */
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

public class Audio530580_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Loader for the request in progress, replaced on each load or save. It is volatile because
     * onStartCommand and onDestroy mark it cancelled from the main thread while the worker thread
     * uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Builder for the expansion in progress, kept so that a CANCEL or onDestroy can cancel it from
     * the main thread.
     */
    private volatile Playlist.Builder expander;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read it, and successful
     * LOAD and EXPAND requests replace it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so any later EXPAND handled
     * by the same instance reports CANCELLED_EXPANDING at once.
     */
    private volatile boolean cancelled;

    public Audio530580_PlaylistManager() {
        super("Audio530580_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a stored playlist however old it is; the 86400000
     * ms default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename){
        final Intent result
                = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio530580_PlaylistManager.class);
        result.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns the loaded playlist only when it is fresh; it returns null when the playlist is
     * stale, missing, unreadable, cancelled or failed. When the loader is cancelled or reports
     * failure without throwing, no status is written here, so the caller sees LOADING still in
     * place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
        Playlist result = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null){
            try {
                final long loadStartTime = System.currentTimeMillis();
                this.store.load(this, filename);
                if (!this.store.isCancelled() && !this.store.hasFailed()){
                    // Age of the stored copy at the moment loading began. For example, with maxAge
                    // 86400000 a playlist stored 1000 ms earlier gives 1000 and is FRESH, while
                    // one stored two days earlier gives 172800000 and is STALE. A timestamp later
                    // than the start time gives a negative value and also counts as STALE.
                    final long elapsedMillis
                            = loadStartTime - this.store.timestamp;
                    // A non-positive max age accepts a stored playlist of any age.
                    if (maxAgeMilliSecs <= 0L
                            || (elapsedMillis >= 0L && elapsedMillis <= maxAgeMilliSecs)) {
                        result = this.store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist on this worker thread,
                        // before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // The playlist is left unread and null is returned, so onHandleIntent
                        // broadcasts PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    return result;
                }
            } catch (FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status from shared preferences rather than from a field, so callers without a
     * service instance can query it. valueOf throws if the stored text is not a constant name, but
     * setStatus only ever writes names.
     */
    static PlaylistStatus getStatus(ContextWrapper cw){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(
                "com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")){
            status = PlaylistStatus.valueOf(
                    sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast name in this class starts with this string, and senders and
     * receivers must use the same one.
     */
    public static String getActionPrefix(){
        return "com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager.";    }

    static void setCurrentPlaylist(Playlist playlist){
        Audio530580_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments fail straight away with ERROR_SAVING. Otherwise the playlist is
     * wrapped in a fresh loader, which also becomes the store that onDestroy can see.
     */
    private void savePlaylist(Playlist playlist, String filename){
        final Intent broadcastMessage;
        if (playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistLoader(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, filename);
                // SAVED is written before the broadcast goes out, so receivers that call getStatus
                // already see the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastMessage = new Intent();
                broadcastMessage.setAction(getActionPrefix()
                        + "broadcast.PLAYLIST_SAVED");
                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastMessage.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(broadcastMessage);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The write uses commit, which returns only after the preferences are stored, so a following
     * broadcast cannot reach a receiver ahead of the status it should read.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences(
                "com.fennelix.tahsin.quran.mp3.Audio530580.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name travels with the error broadcast, and it is the only way receivers
     * can tell a cancel from a load, expand or save error. The filename and playlist id extras are
     * added only when they are known.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()
                + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);

    }

    static Playlist getCurrentPlaylist(){
        return Audio530580_PlaylistManager.currentPlaylist;
    }

    /**
     * Like the other is... checks, this reads the persisted status, which holds the last value
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper cw){
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw){
        final PlaylistStatus status
                = getStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expansion can end in an automatic save.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw){
        final PlaylistStatus status
                = getStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread when the intent arrives, while an earlier request may still be
     * running on the worker thread, so cancelling has to happen here rather than in the queued
     * onHandleIntent. The intent is still passed to super and queued, and onHandleIntent then
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + "action.CANCEL")
                .equals(intent.getAction())){
            this.cancelled = true;
            if (this.store != null){
                this.store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (this.expander != null){
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A load or save in progress is marked cancelled unless the status shows SAVING, so a save
        // under way is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.store != null
                && (this.store.isLoading() || this.store.isSaving())){
            this.store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if (this.expander != null){
            if (this.expander.isPending() || this.expander.isRunning()){
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is written before the filename is checked, so a bad request briefly shows
            // LOADING before ERROR_LOADING.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename
                        = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra(
                        "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                final Playlist playlist;
                final Intent broadcastMessage;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over the result. A playlist that loaded fine is
                    // still dropped and reported as CANCELLED_LOADING when a CANCEL arrived during
                    // the load.
                    if (this.cancelled
                            || (this.store != null && this.store.isCancelled())
                            || (this.expander != null
                            && this.expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastMessage = new Intent();
                        broadcastMessage.setAction(Audio530580_PlaylistManager.getActionPrefix()
                                + "broadcast.PLAYLIST_LOADED");
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // can fetch it with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcastMessage.putExtra(
                                "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME", filename);
                        broadcastMessage.putExtra(
                                "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(broadcastMessage);
                    } else {
                        // Covers the cases where the playlist is stale, missing or failed to load;
                        // the STATUS extra tells them apart.
                        broadcastMessage = new Intent();
                        broadcastMessage.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastMessage.putExtra(
                                "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastMessage.putExtra(
                                "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(broadcastMessage);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist
                        = Audio530580_PlaylistManager.getCurrentPlaylist();
                if (playlist != null){
                    final String playlistId;
                    final int filesResId, titlesResId, descriptionsResId,
                            trackTypesResId;
                    final String saveAs;
                    final boolean autoSave;
                    final Playlist expanded;

                    // The id is taken before any work starts, so the error broadcasts after the
                    // build can still name the playlist.
                    playlistId = playlist.id;
                    // The four resource IDs name parallel string arrays of files, titles,
                    // descriptions and track types that are added as tracks.
                    filesResId
                            = intent.getIntExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId
                            = intent.getIntExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId
                            = intent.getIntExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId
                            = intent.getIntExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveAs
                            = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME");
                    // Auto-save needs the flag extra to be true and the filename not to be empty.
                    // A missing filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    autoSave = !"".equals(saveAs)
                            && intent.getBooleanExtra(
                            "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (this.cancelled){
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null){
                        final String[] files;
                        final String[] titles;
                        final String[] descriptions;
                        final String[] trackTypes;
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The new builder starts with the current playlist's id and name, and
                            // the lines below copy its info, source, notes and extras, so only the
                            // track list differs.
                            this.expander = new Playlist.Builder(playlist.id, playlist.name);
                            if (this.expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.Builder expander = this.expander;
                                expander.info = playlist.info;
                                expander.source = playlist.source;
                                expander.notes = playlist.notes;
                                expander.extras = playlist.extras;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // A CANCEL that arrives while the build runs is caught here, and the build
                    // result is then thrown away even when it is not null.
                    if (this.expander != null && this.expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null){
                        final Intent message;
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener is given the expanded playlist, which also becomes current
                        // just below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            message = new Intent();
                            message.setAction(Audio530580_PlaylistManager.getActionPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // which matches the order used after a load.
                            setCurrentPlaylist(expanded);
                            message.putExtra(
                                    "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcaster.sendBroadcast(message);
                        }
                        // The save runs after the EXPANDED broadcast, so the status goes on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (autoSave){
                            savePlaylist(expanded, saveAs);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)){
                // The current playlist is saved, which is whatever the last load or expansion left
                // there. With none present, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist
                        = Audio530580_PlaylistManager.getCurrentPlaylist();
                final String filename
                        = intent.getStringExtra(
                        "com.fennelix.tahsin.quran.mp3.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}

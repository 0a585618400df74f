/*
 * Keeps a per-file map of audio URLs to cached items and drives downloading, saving and loading by
 * starting helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater),
 * then reacting to their local broadcasts in four inner receivers registered in onCreate. Those
 * receivers turn helper results into status changes on the active map, cacheMap, and into the
 * service's own AudioCache broadcasts. A static filename-to-map table, filled through putMap
 * before a helper is started with just a filename, holds maps beyond the active one. Changes are
 * tracked by comparing lastChangeTime with lastSaveTime, and a save runs on destroy or when the
 * last active download ends. saverFilename and loaderFilename track the save and load in flight,
 * and queuedFilename is loaded once a save reply arrives.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {

    /**
     * Handles deletes done by a map: success broadcasts DELETED with the given name and path, and
     * failure broadcasts ERROR with a localized message that includes the path. The service
     * attaches it to every map it makes active.
     */
    private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String filename, String path, boolean result) {
            if (result){
                broadcastDeleted(filename, path);
            }else{
                broadcastError(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map for currentFilename. onCreate replaces it if it is null or the shared EMPTY
     * map, onDestroy sets it to null, and every public accessor below checks it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
    private StatusListener externalListener;
    /**
     * Milliseconds of the save start that a SAVED reply last confirmed; isDirty compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Milliseconds of the latest status change or completed load; a value above lastSaveTime means
     * unsaved changes.
     */
    private long lastChangeTime;
    /** When the running save began; a change after it is not in that save. */
    private long saverStartTime;

    // marks the cache as changed and forwards every status change as a broadcast
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState status) {
            // Stamping the time here makes every status change made through the map count as
            // unsaved, which is what isDirty and saveIfChanged rely on.
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.fennelix.tahsin.quran.mp3.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The STATUS extra carries the enum constant's name and FILE carries the URL, so
            // receivers must rebuild the enum by name.
            statusIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.STATUS", status.name());
            statusIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FILE", url);
            broadcaster.sendBroadcast(statusIntent);
            // The external listener, when set, is told after the broadcast has been sent.
            if (externalListener != null) {
                externalListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Actions read by onStartCommand; ACTION_START and ACTION_SET_ITEM start the service without
     * further work.
     */
    public static final String ACTION_START = "com.fennelix.tahsin.quran.mp3.AudioCache.action.START";
    private static final String ACTION_DOWNLOAD = "com.fennelix.tahsin.quran.mp3.AudioCache.action.DOWNLOAD";
    private static final String ACTION_SAVE_CACHE = "com.fennelix.tahsin.quran.mp3.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.fennelix.tahsin.quran.mp3.AudioCache.action.LOAD_CACHE";
    protected static final String ACTION_SET_ITEM = "com.fennelix.tahsin.quran.mp3.AudioCache.action.SET_ITEM";

    LocalBroadcastManager broadcaster;

    /**
     * A preferences file holding one boolean per cache filename under KEY_NOT_FOUND_PREFIX plus
     * the name; markNotFound writes it and mergeAndDelete reads it to skip a file.
     */
    private static final String SHARED_PREFS = "AudioCacheService";
    private static final String KEY_NOT_FOUND_PREFIX = "notfound_";
    /**
     * Used both for the notification channel and for the builder in getNotificationBuilder, so the
     * two must stay equal.
     */
    private static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "audio_cache";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();


        broadcaster = LocalBroadcastManager.getInstance(this);
        // Needed before the channel is created below and before the PROGRESS handler posts
        // notification updates.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; low importance, secret on the lock screen,
        // and no badge, lights or vibration keep the download notification quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(DOWNLOAD_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // The field initializer's map has the delete callback but no status listener; attaching
        // statusListener here is what makes its status changes reach broadcasts and mark the cache
        // dirty.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY){
            cacheMap = new AudioCacheMap(mapCallback);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered once, guarded by a null check; onDestroy
        // unregisters them and sets them back to null.
        if (fileDownloaderReceiver == null){
            IntentFilter statusIntentFilter = new IntentFilter("com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcaster.registerReceiver(fileDownloaderReceiver, statusIntentFilter);
            }
        }

        if (saverReceiver == null){
            IntentFilter saverIntentFilter = new IntentFilter("com.fennelix.tahsin.quran.mp3.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.fennelix.tahsin.quran.mp3.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.fennelix.tahsin.quran.mp3.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverIntentFilter);
                // An empty saverFilename means no save is in flight; startSaver compares new
                // requests against it.
                saverFilename = "";
            }
        }

        if (loaderReceiver == null){
            IntentFilter loaderIntentFilter = new IntentFilter("com.fennelix.tahsin.quran.mp3.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.fennelix.tahsin.quran.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.fennelix.tahsin.quran.mp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.fennelix.tahsin.quran.mp3.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderIntentFilter);
                // An empty loaderFilename means no load is in flight; loadFile compares new
                // requests against it.
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null){
            IntentFilter updaterIntentFilter = new IntentFilter("com.fennelix.tahsin.quran.mp3.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.fennelix.tahsin.quran.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.fennelix.tahsin.quran.mp3.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action reads its own extras and calls the matching public method; START_NOT_STICKY
        // means the system does not recreate the service with a null intent after killing it.
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFilename; if both are empty,
                // startSaver receives an empty name and does nothing.
                if (filename == null || filename.length() == 0){
                    if(currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }

                // With ONLY_IF_CHANGED set the save runs only when isDirty is true; without it the
                // save always starts.
                if (intent.getBooleanExtra("com.fennelix.tahsin.quran.mp3.extra.ONLY_IF_CHANGED",false)){
                    if (isDirty()) {
                        saveCache(filename);
                    }
                }else{
                    saveCache(filename);
                }
            }else if (action.equals(ACTION_LOAD_CACHE)){
                String filename = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME");

                if (filename == null || filename.length() == 0){
                    if(currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }

                // loadFile ignores an empty name and a name whose load is already in flight.
                loadFile(filename);

            }else if (action.equals(ACTION_SET_ITEM)){
                // nothing to do
            }else if (action.equals(ACTION_DOWNLOAD)){
                String url = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.fennelix.tahsin.quran.mp3.extra.OVERWRITE", false);
                // The autoplay flag and PendingIntent are carried to the downloader and read back
                // from its DOWNLOADED broadcast, where the PendingIntent is sent.
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                download(url, overwrite, autoplay, autoplayIntent);
            }else if (action.equals("com.fennelix.tahsin.quran.mp3.AudioCache.action.DELETE")){
                String url = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI");
                deleteCachedFile(url);
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs when the loader reports LOADED for a merge-and-delete request. It takes the loaded map
     * from the static table, gives it this service's listeners, merges the active map into it and
     * makes it active under currentFilename. It then deletes the source file in the background,
     * marks the name as not found and removes it from the table. Returns true only when a loaded
     * map was found; an empty name or the current name returns false.
     */
    private boolean mergeCache(String filename){
        if (filename == null || filename.length() == 0){
            return false;
        }

        // here we merge a loaded cache file with the existing data

        if (filename.equals(currentFilename)){
            // nothing to merge
            return false;
        }

        AudioCacheMap cache = getMap(filename);
        if (cache != null) {
            // set new cache's callback and status listeners immediately
            if (cache != null) {
                cache.deleteListener = mapCallback;
                cache.statusListener = statusListener;

                // merge new-with-old
                if ((cache != cacheMap) && (cacheMap != null)) {
                    cache.merge(cacheMap);
                }

                cacheMap = cache;
                // If currentFilename is empty, putMap ignores the call and the merged map is only
                // held in cacheMap.
                putMap(currentFilename, cacheMap);
            }

            // ok now delete the file
            File f = getFileStreamPath(filename);
            // getFileStreamPath resolves the name inside the app's private files directory, where
            // the loaded cache file is looked for.
            String path = f.getAbsolutePath();
            if (f.exists()) {
                // The deletion result is ignored because the loaded entries already live in the
                // active map.
                FileDeleter deleteTask = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // result is not used
                    }
                });
                deleteTask.execute(path);
            }

            // forget about this filename so we do not try to load it again
            markNotFound(this, filename);

            // Removing the entry makes a later getMap for this name return null, so switchCache
            // would start it from an empty map.
            if(filename != null && filename.length() > 0 && cacheMaps != null){
                cacheMaps.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * Records the name so mergeAndDelete skips it from then on; apply writes the preference
     * asynchronously, and an empty or null name is ignored.
     */
    private static void markNotFound(Context context, String filename){
        if(filename != null && filename.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(KEY_NOT_FOUND_PREFIX + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Name of the cache file the active map belongs to; empty until the first switchTo.
     */
    private String currentFilename  = "";
    private String saverFilename;
    private String loaderFilename;
    /**
     * A file to load once the running save reports back; loadFile and the saver receiver clear it
     * after starting that load.
     */
    private String queuedFilename= "";

    /**
     * Created lazily in putMap and static, so it outlives any one service instance;
     * ConcurrentHashMap rejects null keys and values, which is why putMap removes an entry instead
     * of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Dirty means a status change happened after the last confirmed save began. For example, a
     * change at 1300 after a save begun at 1200 is dirty, while a save begun at 1500 makes it clean
     * again once it is confirmed.
     */
    private boolean isDirty(){
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the active map under currentFilename only when dirty; startSaver itself skips an empty
     * name or a null map.
     */
    private void saveIfChanged(){
        if(isDirty()){
            long now = System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }

    }


    /**
     * An empty or null name is ignored; a null map removes the entry for that name instead of
     * storing it.
     */
    public static void putMap(String filename, AudioCacheMap map){
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, and before the first putMap has created the table.
     */
    public static AudioCacheMap getMap(String filename){
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;

    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so replies arriving after this point, including any
        // reply to the save started below, are not handled by this instance.
        if (fileDownloaderReceiver != null) {
            broadcaster.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cacheMap is cleared, because startSaver needs a non-null map and
        // stores it in the static table for the saver.
        saveIfChanged();

        if (cacheMap != null){
            // The map may stay reachable through the static table; clearing its listeners stops it
            // from calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();

    }

    private void saveCache(String filename){
        startSaver(filename, cacheMap);
    }

    /**
     * Returns true when the URL is already pending, is served from the cache, or is queued. It
     * returns false for a null map, an empty URL, or when caching is disabled. The pending check
     * runs first, so a repeated request sends nothing new.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPending(url)){
            return true;
        }

        if (cacheMap == null){
            return false;
        }
        if (url == null || url.length() == 0){
            return false;
        }

        if (!overwrite) {
            // The cache is used only if the map lists the URL and its file still exists; a listed
            // entry whose file is gone falls through and is downloaded again.
            if (cacheMap.isCached(url)) {
                String path = cacheMap.getFilePath(url);
                File destinationFile = new File(path);
                if (destinationFile.exists()) {
                    // short-circuit
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fennelix.tahsin.quran.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
        }

        // When caching is disabled, nothing is queued and false is returned.
        if (CachePreferences.isCacheEnabled()) {
            // Setting QUEUED goes through statusListener, so it is broadcast and marks the cache
            // dirty before the download is requested.
            cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
            // ensure cache folder exists now
            new File(cacheMap.getFolder()).mkdirs();
            // The filename is assigned before getFilePath is read below, so TO_PATH points at the
            // newly named file.
            String filename = cacheMap.createFilename(url);
            cacheMap.setFilename(url, filename);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", url);
            intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TO_PATH", cacheMap.getFilePath(url));
            intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The downloader echoes this name back; FileDownloaderReceiver compares it with
            // currentFilename to tell whether a result belongs to the active map.
            intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            // The downloader always receives OVERWRITE false; the overwrite argument only decides
            // whether the cache check above is skipped.
            intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.OVERWRITE", false);
            ArrayList<String> mimes = new ArrayList<>();
            mimes.add("text/html");
            intent.putStringArrayListExtra("com.fennelix.tahsin.quran.mp3.extra.UNACCEPTABLE_MIME_TYPES", mimes);

            // Uses the shared builder with empty text; PROGRESS updates later fill in the file
            // name and the progress bar.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // activeCount and the foreground notification are raised only for a download that
            // starts. Each URL that later finishes, is cancelled or fails while pending lowers the
            // count again through decrementActive.
            activeCount++;
            // Uses the same notification id as the PROGRESS handler, so progress updates replace
            // this notification instead of adding one.
            startForeground(R.id.audio_download_notification, notification);

            startService(intent);

            addPendingUrl(url);
            return true;
        }
        return false;
    }

    /**
     * A save for a name that is already saving is dropped. A different name replaces
     * saverFilename, so only the reply for the latest save is honoured. The map is stored under
     * the name first because the saver receives only the name, and ContextCompat starts it as a
     * foreground service.
     */
    private void startSaver(String filename, AudioCacheMap cache){
        if (filename != null && filename.length() > 0 && cache != null){
            if (!filename.equals(saverFilename)){
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putMap(filename, cache);
                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME", filename);
                saverFilename = filename;
                // Taken before the saver starts; a SAVED reply copies it into lastSaveTime. For
                // example, a save begun at 1000, a change at 1050 and a reply at 1100 leave
                // lastSaveTime at 1000, so the cache is still dirty.
                saverStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * These accessors delegate to the active map; with no map they return an empty path, false,
     * CacheItem.empty() or do nothing.
     */
    public final String getFilePath(String url)
    {
        if (cacheMap != null)
            return cacheMap.getFilePath(url);
        return "";
    }

    public final boolean isCached(String url)
    {
        if (cacheMap != null)
            return cacheMap.isCached(url);
        return false;
    }

    public final boolean hasEntry(String url)
    {
        if (cacheMap != null)
            return cacheMap.hasEntry(url);
        return false;
    }
    public final CacheItem getItem(String url){
        if (cacheMap != null){
            return cacheMap.getItem(url);
        }else{
            return CacheItem.empty();
        }
    }


    public final void setStatus(String url, CacheItem.CacheState status){
        if (cacheMap != null){
            cacheMap.setStatus(url, status);
        }
    }
    public final void setProgress(String url, int progress) {
        if (cacheMap != null){
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setSaved(String url, boolean saved){
        if (cacheMap != null){
            cacheMap.setSaved(url, saved);
        }
    }


    /**
     * A null URL or an empty pending set gives false.
     */
    final boolean isPending(String url){
        return (pendingUrls != null && (url != null) && pendingUrls.contains(url));
    }


    /**
     * URLs with active downloads
     */
    private Set<String> pendingUrls;

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean enqueueDownload(String url){
        return download(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the status itself changes only when
     * the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String url){
        if (cacheMap != null && url != null && url.length() > 0){
            CacheItem.CacheState st = cacheMap.getStatus(url);
            if (st == CacheItem.CacheState.QUEUED || st == CacheItem.CacheState.DOWNLOADING){
                Intent intent = new Intent("com.fennelix.tahsin.quran.mp3.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", url);
                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the map lists the URL as cached, even if the
     * file was already gone or the path is empty. An existing file is deleted in the background
     * and its state is updated in the callback. A missing file has its state reset right away,
     * without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String url){
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                if (CachePreferences.isCacheEnabled()) {
                    // if item exist
                    if (cacheMap.isCached(url)) {
                        final String path = cacheMap.getFilePath(url);
                        if (path != null && path.length() > 0) {
                            File f = new File(path);
                            if (f.exists()) {
                                FileDeleter deleteTask = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success){
                                            // The flag is cleared before the status is set, so
                                            // listeners told of READY see the item as no longer
                                            // saved.
                                            cacheMap.setSaved(url, false);
                                            cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                            broadcastDeleted(url, path);
                                        }else{
                                            broadcastError(url, getString(R.string.unable_to_delete_file, path));
                                        }

                                    }
                                });
                                deleteTask.execute(path);
                                return true;
                            } else {
                                cacheMap.setSaved(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The name must not be null. Switching to the current name does nothing. With a named active
     * map, that map is stored and saved before switching without a merge. An unnamed active map,
     * holding entries recorded before any file was chosen, is merged into the new one. With no
     * active map the switch happens without a merge.
     */
    public final void switchTo(String filename){
        if (filename.length() > 0){
            // here we load a new OR cached file
            if (cacheMap != null){
                if (! filename.equals(currentFilename)) {

                    if (currentFilename != null && currentFilename.length() > 0) {
                        // move active to static
                        putMap(currentFilename, cacheMap);
                        // flush current to disk
                        saveCache(currentFilename);
                        // The save was started above with only the name, and the map was stored
                        // under that name just before, so the saver can still reach the old map
                        // after cacheMap changes.
                        switchCache(filename, false);
                    }else{
                        switchCache(filename, true);
                    }
                }
            }else{
                switchCache(filename, false);
            }
        }
    }

    /**
     * Asks the loader to load another cache file so its entries can be merged into the active map
     * and the file deleted; the reply goes to mergeCache. Names marked not found and the current
     * name are skipped, and loaderFilename is not touched, so this request does not block
     * loadFile.
     */
    public final void mergeAndDelete(String filename){
        if (filename.length() > 0) {
            boolean alreadyCached = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
                if (prefs != null) {
                    alreadyCached = prefs.getBoolean(KEY_NOT_FOUND_PREFIX + filename, false);
                }
            }
            if (!alreadyCached) {
                if ((!filename.equals(currentFilename))) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME", filename);
                    intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Starts at most one load per name at a time; loaderFilename is cleared again on LOADED,
     * CANCELLED, FILE_NOT_FOUND or ERROR for that name.
     */
    final void loadFile(String filename){
        if (filename != null && filename.length() > 0){
            if (!filename.equals(loaderFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME", filename);
                loaderFilename = filename;
                startService(intent);

                if(filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }
    /**
     * Reuses a map stored for the name, after giving it this service's listeners and optionally
     * merging the active map into it. Without one, it starts an empty map, optionally merges the
     * old active map in, stores it and requests a load. currentFilename changes last in both
     * branches.
     */
    private void switchCache(String filename, boolean mergeFirstCache){
        AudioCacheMap cache;
        // does the new file exist in the primary cache?
        cache = getMap(filename);
        if (cache == null) {
            // no, so we start with an empty cache, holding what was recorded before the first file
            AudioCacheMap firstCache = cacheMap;
            // The constructor argument supplies the delete callback, and the status listener is
            // attached two lines below.
            cacheMap = new AudioCacheMap(mapCallback);
            if (mergeFirstCache && firstCache != null) {
                cacheMap.merge(firstCache);
            }
            cacheMap.statusListener = statusListener;
            putMap(filename, cacheMap);

            // and we load the file
            loadFile(filename);

            // when loading is done the loaded map replaces this one
            // and a "loaded" event is broadcast
        }else{
            // yes, we got a map that represent the disk-cache,
            // it only needs our listeners
            cache.deleteListener = mapCallback;
            cache.statusListener = statusListener;

            // Merging is skipped when the stored map already is the active map, which happens when
            // a LOADED reply comes for the current file.
            if(mergeFirstCache && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }

            cacheMap = cache;
        }

        currentFilename = filename;

    }

    /**
     * The set is created on first use, and removePending sets it back to null once empty, so null
     * always means no pending URLs.
     */
    private void addPendingUrl(String url){
        if (pendingUrls == null){
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }
    private void removePending(String url){
        if (pendingUrls != null){
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()){
                pendingUrls = null;
            }
        }
    }

    /**
     * Sends the generic ERROR broadcast with an empty FILE extra and no message.
     */
    final void sendError(){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennelix.tahsin.quran.mp3.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FILE", "");
        broadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.fennelix.tahsin.quran.mp3.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME", filename);
        broadcaster.sendBroadcast(loadedIntent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.fennelix.tahsin.quran.mp3.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", url);
        deletedIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TO_PATH", path);
        broadcaster.sendBroadcast(deletedIntent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.fennelix.tahsin.quran.mp3.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", url);
        downloadedIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TO_PATH", path);
        broadcaster.sendBroadcast(downloadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.fennelix.tahsin.quran.mp3.AudioCache.broadcast.CANCELLED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME", filename);
        broadcaster.sendBroadcast(loadedIntent);
    }

    final void broadcastError(String url, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fennelix.tahsin.quran.mp3.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FILE", url);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * One builder is created and reused, so later builds keep the progress bar set by earlier
     * PROGRESS updates; download resets only the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by download and not yet ended; raised before startForeground and lowered,
     * never below zero, by decrementActive.
     */
    private int activeCount;

    /**
     * Keeps the text after the last '/', or after the last '\' when there is no '/'. For example,
     * "a/b/c.mp3" gives "c.mp3", "x\y.mp3" gives "y.mp3", a name without separators is returned as
     * is, and null gives "".
     */
    private static String baseName(String s){
        if (s == null){
            return "";
        }
        int i = s.lastIndexOf('/');
        if (i<0){
            i = s.lastIndexOf('\\');
        }
        if (i >= 0){
            i += 1;
            s = s.substring(i);
        }
        return s;
    }

    /**
     * When the count reaches zero it is clamped, a dirty cache is saved and the foreground
     * notification is removed. For example, with two downloads the first result leaves 1 and the
     * notification stays, while the second gives 0 and ends it.
     */
    private void decrementActive(){
        activeCount --;
        if (activeCount <= 0){
            activeCount = 0;

            // save the cache if it changed
            saveIfChanged();

            stopForeground(true);

        }
    }

    /**
     * Passes a finished download to the updater so it is recorded in another cache file. All three
     * strings must be non-empty. The downloader's extras are copied first, which carries the
     * autoplay flag and intent, and then the file name, KEY and PATH are set on top.
     */
    private void sendSetDownloaded(String filename, String url, String path, Intent originalIntent){
        if (filename != null && !filename.isEmpty()) {
            if (url != null && !url.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent updateIntent = new Intent("com.fennelix.tahsin.quran.mp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (originalIntent != null) {
                        updateIntent.putExtras(originalIntent.getExtras());
                    }
                    updateIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.AUDIO_CACHE_FILENAME", filename);
                    updateIntent.putExtra(EXTRA_KEY, url);
                    updateIntent.putExtra(EXTRA_PATH, path);
                    ContextCompat.startForegroundService(this, updateIntent);
                }
            }
        }
    }
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles the updater's replies for downloads recorded in another cache file. SAVED sends the
     * autoplay intent if asked and always broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each
     * end the download's pending state and lower the active count, but only if the URL is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.fennelix.tahsin.quran.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // if it has been canceled just ignore it
                            }
                        }
                    }
                    if (isPending(url)) {
                        removePending(url);
                        broadcastDownloaded(url, path);
                        decrementActive();
                    }else{
                        broadcastDownloaded(url, path);
                    }

                }

            }else if("com.fennelix.tahsin.quran.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (isPending(url)){
                        removePending(url);
                        decrementActive();
                    }
                }
            }else if("com.fennelix.tahsin.quran.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (isPending(url)){
                        removePending(url);
                        decrementActive();
                    }
                }
            }
        }
    }
    /**
     * The updater exchanges the URL and path under KEY and PATH, not under the FROM_URI and
     * TO_PATH extras used with the downloader.
     */
    private static final String EXTRA_KEY = "com.fennelix.tahsin.quran.mp3.extra.KEY";
    private static final String EXTRA_PATH = "com.fennelix.tahsin.quran.mp3.extra.PATH";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.fennelix.tahsin.quran.mp3.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUTOPLAY = "com.fennelix.tahsin.quran.mp3.extra.AUTOPLAY";

    /**
     * Handles loader replies. A merge-and-delete LOADED goes to mergeCache and is broadcast only
     * when merging succeeded. A plain LOADED is applied only if its name is still current.
     * FILE_NOT_FOUND and ERROR affect state only for the load in flight, except that a
     * merge-and-delete FILE_NOT_FOUND marks the name as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.fennelix.tahsin.quran.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fennelix.tahsin.quran.mp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Stamping lastChangeTime makes the merged entries count as unsaved, so
                        // the next saveIfChanged writes them to the current file.
                        if (mergeCache(filename)){
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }else if (filename.equals(currentFilename)) {
                        // switchCache looks the name up again with getMap; a stored map becomes
                        // active, with the previous active map merged in if they differ.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)){
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // A LOADED reply for a name that is no longer current changes nothing and
                        // leaves loaderFilename set.
                        loaderFilename = "";
                    }
                }
            }else if ("com.fennelix.tahsin.quran.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            }else if ("com.fennelix.tahsin.quran.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String filename = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennelix.tahsin.quran.mp3.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete){ // just mark not found
                    // markNotFound ignores a null or empty name; once marked, later mergeAndDelete
                    // calls for it are skipped.
                    markNotFound(AudioCacheService.this, filename);
                }else if (filename != null && filename.equals(loaderFilename)) {
                    sendError();
                    loaderFilename = "";
                }
            }else if ("com.fennelix.tahsin.quran.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennelix.tahsin.quran.mp3.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are ignored, and errors for any other load
                // than the one in flight are also ignored.
                if (!mergeAndDelete && filename != null && filename.equals(loaderFilename)) {
                    sendError();
                    loaderFilename = "";
                }
            }

        }
    }

    /**
     * Handles saver replies; only a reply whose name equals saverFilename counts. Each such reply
     * clears saverFilename and starts loading queuedFilename if one is set. Only SAVED moves
     * lastSaveTime, so after CANCELLED or ERROR the cache stays dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.fennelix.tahsin.quran.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filename = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    // Using the start time rather than now keeps changes made while the save ran
                    // marked as unsaved.
                    lastSaveTime = saverStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fennelix.tahsin.quran.mp3.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);

                    saverFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0){
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }else if ("com.fennelix.tahsin.quran.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastCancelled(filename);
                    saverFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0){
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }else if ("com.fennelix.tahsin.quran.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    sendError();
                    saverFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0){
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Turns downloader broadcasts into cache state changes. A result counts as local when its
     * cache filename equals currentFilename; otherwise it is handled only if the active map
     * already has the url, while a download this service started, for any file, always ends.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so results without a cache name are handled only if
            // the active map has their URL.
            boolean localFilename = (filename != null && filename.equals(currentFilename));
            if("com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String url = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (localFilename || cacheMap.hasEntry(url)) {
                        String path = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.TO_PATH");

                        Intent broadcastIntent = new Intent();
                        cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                        // The URL becomes pending here without raising activeCount;
                        // decrementActive clamps at zero when its result arrives.
                        addPendingUrl(url);

                        broadcastIntent.setAction("com.fennelix.tahsin.quran.mp3.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", url);
                        broadcastIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if("com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String url = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (localFilename || cacheMap.hasEntry(url)) {
                        String path = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.TO_PATH");

                        // The saved flag is set before the status, so listeners told of DOWNLOADED
                        // see the item as saved.
                        cacheMap.setSaved(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // if it has been canceled just ignore it
                                }
                            }
                        }
                        broadcastDownloaded(url, path);
                    }
                    // The count is lowered only for downloads this service started, also for a
                    // file that was active before switchTo, or for results from the current file,
                    // so foreign results do not end the foreground state.
                    if (localFilename || isPending(url)) {
                        removePending(url);
                        decrementActive();
                    }
                    // Every result for another cache file goes to the updater, even when the
                    // active map also had the URL; sendSetDownloaded drops it when the name is
                    // empty.
                    if (!localFilename) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.TO_PATH");
                        sendSetDownloaded(filename, url, path, intent);
                    }
                }
            }else if ("com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.PROGRESS".equals(action)){
                String url = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (localFilename || cacheMap.hasEntry(url)) {
                        // Missing byte counts default to 0.
                        long progress_bytes = intent.getLongExtra("com.fennelix.tahsin.quran.mp3.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.fennelix.tahsin.quran.mp3.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.TO_PATH");

                        String name = (path != null) ? baseName(path) : "";
                        // The long byte counts are narrowed to int for setProgress. For example,
                        // 1,250,000 of 5,000,000 bytes shows a quarter-filled bar, with the file's
                        // base name as text.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total_bytes, (int) progress_bytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }else if ("com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.CANCELLED".equals(action)){
                String url = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (localFilename || cacheMap.hasEntry(url)) {
                        // The item's status changes only when it belongs to the active map, while
                        // the pending state below also ends for downloads started from other
                        // files.
                        cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);
                    }
                    if (localFilename || isPending(url)) {
                        removePending(url);
                        decrementActive();
                    }
                }
            }else if ("com.fennelix.tahsin.quran.mp3.FileDownloader.broadcast.ERROR".equals(action)){
                String url = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (localFilename || cacheMap.hasEntry(url)) {
                        cacheMap.setStatus(url, CacheItem.CacheState.ERROR);
                        // The downloader's message is passed on as the FILE extra of the service's
                        // ERROR broadcast; with no message the generic sendError broadcast is used
                        // instead.
                        String filenameOrUrl = intent.getStringExtra("com.fennelix.tahsin.quran.mp3.extra.ERROR_MESSAGE");
                        if (filenameOrUrl != null && filenameOrUrl.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.fennelix.tahsin.quran.mp3.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.fennelix.tahsin.quran.mp3.extra.FILE", filenameOrUrl);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }else{
                            sendError();
                        }
                    }
                    // As with DOWNLOADED and CANCELLED, only local or pending downloads lower the
                    // active count, so results for other files do not end the foreground state.
                    if (localFilename || isPending(url)) {
                        removePending(url);
                        decrementActive();
                    }
                }
            }
        }
    }
}

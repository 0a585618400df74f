/*
 * IntentService that marks one url as downloaded in a cache file off the main thread, writes the
 * whole map back and broadcasts the outcome locally. It edits the registered map when there is
 * one, so its holders and statusListener see the change.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that the url KEY was downloaded
 * to PATH, and answers SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). A foreground service while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.fennelix.tahsin.quran.mp3.";
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = PREFIX + "extra.KEY";
    static final String EXTRA_PATH = PREFIX + "extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.cacheFileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped with no answer broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String url = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        try {
            // A map read from the file here is not registered, so only the file carries the
            // update.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map; other read errors end in ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name is kept, e.g. a path ending in /audio_cache/1a2b_x.mp3 stores
            // 1a2b_x.mp3, and getFilePath later joins it to the cache folder.
            map.setFilename(url, new File(path).getName());
            map.setSaved(url, true);
            // Status goes last, after saved is set, so a listener it fires already sees isCached
            // true.
            map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so the receiver gets KEY, PATH and any autoplay
        // extras back.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}

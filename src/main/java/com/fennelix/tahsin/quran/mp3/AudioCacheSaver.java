/*
 * IntentService that persists one registered cache map off the main thread and reports over
 * LocalBroadcastManager; AudioCacheUpdater shares its notification builder.
 */
package com.fennelix.tahsin.quran.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putMap) to that app file and
 * answers with a SAVED or ERROR broadcast. A foreground service while it writes.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.fennelix.tahsin.quran.mp3.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each start request before super queues it, so the service is in the foreground
        // before its work begins; the resource id doubles as the notification id.
        startForeground(R.id.audio_cache_file_notification, cacheFileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the default: an unregistered name and a failed write both report it, and with
        // no map the file is not opened at all.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the file's contents with the map's JSON.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        // Removes the notification when the service stops, which IntentService does once its queue
        // is empty.
        stopForeground(true);
        super.onDestroy();
    }

    /** The quiet notification the cache file services show while they work. */
    static Notification cacheFileNotification(android.content.Context context) {
        // Posted on the audio_cache channel with a system sync icon and the manager channel title.
        return new Notification.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }
}

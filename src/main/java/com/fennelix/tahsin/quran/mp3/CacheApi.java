package com.fennelix.tahsin.quran.mp3;

/**
 * The download cache that the audio screens use (AudioCacheService).
 */
public interface CacheApi {

    /** Told of every change of a cached url's status. */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}

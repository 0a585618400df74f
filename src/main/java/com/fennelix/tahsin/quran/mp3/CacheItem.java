package com.fennelix.tahsin.quran.mp3;

/**
 * The cache's entry for one url: the file it is saved to, whether that file is complete, its
 * status and the position saved for resuming it.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The file name in the cache folder. */
    String filename = "";
    boolean saved;
    CacheState state = CacheState.NONE;
    int progress;

    /** The shared entry for urls the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}

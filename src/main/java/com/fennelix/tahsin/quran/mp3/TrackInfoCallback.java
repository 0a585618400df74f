package com.fennelix.tahsin.quran.mp3;

/**
 * Told the tags read from a track's file; null when it has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}

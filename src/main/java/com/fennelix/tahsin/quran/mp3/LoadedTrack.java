package com.fennelix.tahsin.quran.mp3;

/**
 * What a track info task found: for a live stream, its server's status (online, listeners,
 * bitrate, the song now playing); for a file, its tags. LoadedTrack.empty() stands for "nothing".
 */
public class LoadedTrack {
    private static final LoadedTrack EMPTY = new LoadedTrack();

    /** Non-zero when the stream is online. */
    int onlineStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";
    /** The file's tags; null for a live stream. */
    TrackMetadata metadata;

    public static LoadedTrack empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

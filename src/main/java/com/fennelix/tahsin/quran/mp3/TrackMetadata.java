package com.fennelix.tahsin.quran.mp3;

/**
 * The tags of a track's file ("" for a tag it lacks).
 */
public class TrackMetadata {
    String artist = "";
    String album = "";
    String year = "";
}

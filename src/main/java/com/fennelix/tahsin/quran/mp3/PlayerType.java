package com.fennelix.tahsin.quran.mp3;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}

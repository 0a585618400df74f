package com.fennelix.tahsin.quran.mp3;

/**
 * Where on a screen an ad slot sits.
 */
final class AdConstants {
    private AdConstants() {}

    enum AdPosition {
        CONTENT
    }
}

package com.fennelix.tahsin.quran.mp3;

/**
 * The ad networks an ad helper serves.
 */
final class AdTypes {
    static final int NONE = 0;
    static final int ADMOB = 1;

    private AdTypes() {}
}

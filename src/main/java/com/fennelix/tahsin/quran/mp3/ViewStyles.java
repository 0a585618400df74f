package com.fennelix.tahsin.quran.mp3;

/**
 * Styleables of the app's custom views, in the index order their code reads.
 */
final class ViewStyles {
    private ViewStyles() {}

    static final class AspectRatioStyleable {
        private AspectRatioStyleable() {}

        /** 0 fit flags, 1 height ratio, 2 ratio ancestor id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

package com.fennelix.tahsin.quran.mp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decoded bitmaps prefer ARGB_8888, which uses four bytes per pixel, over lower-memory
        // formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

// Stand-in for Glide's builder: only the decode-format field (shrunk name g) that a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}

package com.fennelix.tahsin.quran.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream: the playlist file, the cache file and a live stream's status page.
 */
final class Streams {
    private Streams() {}

    /** The stream's bytes as UTF-8 text; the stream is closed. */
    static String readText(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}

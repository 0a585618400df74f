package com.fennelix.tahsin.quran.mp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a web address to a file with an HTTP GET. A partial file is removed when the download
 * fails or is stopped, so that only complete files stay.
 */
final class Downloader {

    /** Told the total size and the progress; onProgress answers true to stop the download. */
    interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** How many bytes to read between two progress reports. */
        int getBufferSize();

        boolean onProgress(long progressBytes);
    }

    private Downloader() {}

    /**
     * Returns true when the whole file was saved and false when the listener stopped it. Throws
     * IOException for an HTTP error, a content type in unacceptableMimeTypes, or a failed
     * transfer.
     */
    static boolean download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (progress - reported >= listener.getBufferSize()) {
                        reported = progress;
                        if (listener.onProgress(progress)) {
                            return false;
                        }
                    }
                }
                complete = !listener.onProgress(progress);
                return complete;
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}

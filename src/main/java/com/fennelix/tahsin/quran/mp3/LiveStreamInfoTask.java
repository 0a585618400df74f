package com.fennelix.tahsin.quran.mp3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page (/7.html: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and the song title, separated
 * by commas).
 */
public class LiveStreamInfoTask extends TrackInfoTask<String> {
    /** The status page answered with an HTTP error. */
    static final int ERROR_NO_STATUS_PAGE = -3;
    /** The status page could not be read as a status. */
    static final int ERROR_BAD_STATUS = -1;
    static final int ERROR_NETWORK = -2;

    /** Told the status of the stream, or why there is none, with the stream's URL. */
    public interface TrackLoadListener {
        void onTrackLoaded(LoadedTrack track);

        void onTrackError(String url, int statusCode);
    }

    private final TrackLoadListener listener;
    private String url;
    private int statusCode;

    public LiveStreamInfoTask(RemoteInfoCallback callback, TrackLoadListener listener) {
        super(callback);
        this.listener = listener;
    }

    @Override
    protected LoadedTrack doInBackground(String... urls) {
        url = urls[0];
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.replaceAll("/+$", "") + "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return fail(ERROR_NO_STATUS_PAGE, "HTTP " + code);
                }
                html = Streams.readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(ERROR_NETWORK, String.valueOf(e.getMessage()));
        }
        String[] fields = html.replaceAll("(?is).*<body>|</body>.*", "").trim().split(",", 7);
        try {
            LoadedTrack track = new LoadedTrack();
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.onlineStatus = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
            track.songTitle = fields[6].trim();
            return track;
        } catch (RuntimeException e) {
            return fail(ERROR_BAD_STATUS, "Not a stream status page");
        }
    }

    private LoadedTrack fail(int code, String message) {
        statusCode = code;
        error = message;
        return null;
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        if (track != null && listener != null) {
            listener.onTrackLoaded(track);
            return;
        }
        if (track == null && listener != null) {
            listener.onTrackError(url, statusCode);
        }
        super.onPostExecute(track);
    }
}

/*
 * Reads a web track's tags in the background through MediaMetadataRetriever and passes the
 * retriever to the inherited readTags. On failure it keeps the message in error and returns null.
 */
package com.fennelix.tahsin.quran.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on the web.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(RemoteInfoCallback callback) {
        super(callback);
    }

    @Override
    protected LoadedTrack doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Passes an empty map, so no extra request headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a missing message into "null", so error is set even then.
            error = String.valueOf(e.getMessage());
            return null;
        }
    }
}

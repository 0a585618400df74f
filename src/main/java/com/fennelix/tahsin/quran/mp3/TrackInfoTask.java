package com.fennelix.tahsin.quran.mp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's information off the main thread and tells its callback on the main thread: the
 * track, or an error, or that it was cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadedTrack> {
    final RemoteInfoCallback callback;
    /** Why no track was read. */
    String error = "";

    TrackInfoTask(RemoteInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        if (track != null) {
            callback.onLoadedTrack(track);
        } else {
            callback.onError(false, error);
        }
    }

    @Override
    protected void onCancelled(LoadedTrack track) {
        callback.onCancelled();
    }

    /** The tags of the retriever's data source, as a loaded track. */
    static LoadedTrack readTags(MediaMetadataRetriever retriever) throws IOException {
        try {
            LoadedTrack track = new LoadedTrack();
            track.metadata = new TrackMetadata();
            track.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            track.metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            track.metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            track.metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return track;
        } finally {
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}

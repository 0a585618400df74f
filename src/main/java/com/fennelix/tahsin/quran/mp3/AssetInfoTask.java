/*
 * Reads the tags of the asset in the first descriptor given, closing it afterwards; on any failure
 * the exception message goes to error and null is returned.
 */
package com.fennelix.tahsin.quran.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(RemoteInfoCallback callback) {
        super(callback);
    }

    @Override
    protected LoadedTrack doInBackground(AssetFileDescriptor... files) {
        try (AssetFileDescriptor file = files[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length limit reading to this asset's slice of the file behind the
            // descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            error = String.valueOf(e.getMessage());
            return null;
        }
    }
}

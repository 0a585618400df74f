/*
 * Runnable that leaves Audio529232 in the same state Audio529232_TrackInfoCallback does for null
 * metadata, without needing a TrackMetadata.
 */
package com.fennelix.tahsin.quran.mp3;

/**
 * Shows track info with only the title and description, all other fields empty.
 */
final class Audio529232_ShowTrackInfoWithoutMetadata implements Runnable {
    final Audio529232 activity;
    final AudioItem item;

    Audio529232_ShowTrackInfoWithoutMetadata(Audio529232 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    final public void run() {
        activity.removeDialog(Audio529232.GETTING_TRACK_INFO_DIALOG);
        activity.dismissProgressDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields and the flag are set before showDialog so the dialog finds them filled when
        // it is built.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio529232.TRACK_INFO_DIALOG_ID);
    }
}

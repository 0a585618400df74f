package com.fennelix.tahsin.quran.mp3;

/**
 * Fills the track info fields from metadata and shows dialog 2.
 */
final class Audio529232_TrackInfoCallback implements TrackInfoCallback {
    final Audio529232 activity;
    final AudioItem item;

    Audio529232_TrackInfoCallback(Audio529232 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is removed and the progress dialog dismissed before the info dialog is shown.
        activity.removeDialog(Audio529232.GETTING_TRACK_INFO_DIALOG);
        activity.dismissProgressDialog();
        activity.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings, never null.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields must be set before the dialog is shown; showDialog fills its labels.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio529232.TRACK_INFO_DIALOG_ID);
    }
}

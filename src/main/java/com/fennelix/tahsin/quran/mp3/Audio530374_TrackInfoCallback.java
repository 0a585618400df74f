package com.fennelix.tahsin.quran.mp3;

final class Audio530374_TrackInfoCallback implements TrackInfoCallback {
    final Audio530374 activity;
    final AudioItem item;

    Audio530374_TrackInfoCallback(Audio530374 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // The progress dialog is closed before the info dialog opens, so the two never show at the
        // same time.
        activity.removeDialog(Audio530374.DIALOG_GETTING_TRACK_INFO);

        activity.dismissProgressDialog();

        activity.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with empty artist, album and year fields.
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

        // The flag is set before showDialog so that code run while the dialog is being built sees
        // that track info is showing.
        activity.showingTrackInfo = true;

        activity.showDialog(Audio530374.DIALOG_TRACK_INFO);
    }
}

package com.fennelix.tahsin.quran.mp3;

final class Audio530374$17 implements TrackInfoCallback {
    final Audio530374 owner;
    final AudioItem item;

    Audio530374$17(Audio530374 outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // The progress dialog is closed before the info dialog opens, so the two never show at the
        // same time.
        owner.removeDialog(3); // PROGRESS_DIALOG

        owner.dismissProgressDialog();

        owner.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with empty artist, album and year fields.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The flag is set before showDialog so that code run while the dialog is being built sees
        // that track info is showing.
        owner.showingTrackInfo = true;

        owner.showDialog(2); // TRACK_INFO_DIALOG
    }
}

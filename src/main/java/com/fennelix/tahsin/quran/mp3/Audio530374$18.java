package com.fennelix.tahsin.quran.mp3;

final class Audio530374$18 implements Runnable {
    final Audio530374 owner;
    final AudioItem item;

    Audio530374$18(Audio530374 outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no metadata can be fetched: it shows the dialog with only the title and
        // description.
        owner.removeDialog(3); // PROGRESS_DIALOG

        owner.dismissProgressDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.showDialog(2); // TRACK_INFO_DIALOG
    }
}

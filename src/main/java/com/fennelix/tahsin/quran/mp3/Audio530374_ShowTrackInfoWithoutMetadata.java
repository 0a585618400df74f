/*
 * Runnable that leaves Audio530374 in the same state as Audio530374_TrackInfoCallback given null
 * metadata, without needing a TrackMetadata.
 */
package com.fennelix.tahsin.quran.mp3;

final class Audio530374_ShowTrackInfoWithoutMetadata implements Runnable {
    final Audio530374 activity;
    final AudioItem item;

    Audio530374_ShowTrackInfoWithoutMetadata(Audio530374 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no metadata can be fetched: it shows the dialog with only the title and
        // description.
        activity.removeDialog(Audio530374.DIALOG_GETTING_TRACK_INFO);

        // The progress dialog is dismissed too, so neither waiting indicator stays over the info
        // dialog.
        activity.dismissProgressDialog();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Set before showDialog so code run while the dialog is built already sees it.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio530374.DIALOG_TRACK_INFO);
    }
}

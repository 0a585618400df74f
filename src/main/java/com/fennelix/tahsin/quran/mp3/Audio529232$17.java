package com.fennelix.tahsin.quran.mp3;

/**
 * Fills the track info fields from metadata and shows dialog 2.
 */
final class Audio529232$17 implements TrackInfoCallback {
    final Audio529232 this$0;
    final AudioItem val$item;

    Audio529232$17(Audio529232 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    final public void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is removed and the progress dialog dismissed before the info dialog is shown.
        this.this$0.removeDialog(3);
        this.this$0.dismissProgressDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata leaves artist, album and year as empty strings, never null.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Fields must be set before the dialog is shown; showDialog(2) fills its labels.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

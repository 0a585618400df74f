package com.fennelix.tahsin.quran.mp3;

/**
 * Shows track info with only the title and description, all other fields empty.
 */
final class Audio529232$18 implements Runnable {
    final Audio529232 this$0;
    final AudioItem val$item;

    Audio529232$18(Audio529232 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    final public void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissProgressDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

package com.fennelix.tahsin.quran.mp3;

final class Audio530374$16 implements LiveStreamInfoTask.TrackLoadListener {
    final Audio530374 owner;
    final AudioItem item;

    Audio530374$16(Audio530374 outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack href) {
        owner.showTrackInfo(item, href);
    }

    @Override
    public final void onTrackError(String content, int errorCode) {
        // Only error codes -3 and -1 keep the stream's address in lastBadHtml; all other codes are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = content;
                break;
            default:
                return;
        }
    }
}

package com.fennelix.tahsin.quran.mp3;

/**
 * Receives the track load result for one item.
 */
final class Audio529232$16 implements LiveStreamInfoTask.TrackLoadListener {
    final Audio529232 this$0;
    final AudioItem val$item;

    Audio529232$16(Audio529232 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    final public void onTrackLoaded(LoadedTrack track) {
        this$0.showTrackInfo(val$item, track);
    }

    @Override
    final public void onTrackError(String html, int statusCode) {
        // For status codes -3 and -1 the stream's address is kept in lastBadHtml; other errors are
        // ignored.
        if (statusCode == -3 || statusCode == -1) {
            this$0.lastBadHtml = html;
        }

    }
}

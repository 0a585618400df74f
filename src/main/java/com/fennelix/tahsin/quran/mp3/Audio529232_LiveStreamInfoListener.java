package com.fennelix.tahsin.quran.mp3;

/**
 * Receives the track load result for one item.
 */
final class Audio529232_LiveStreamInfoListener implements LiveStreamInfoTask.TrackLoadListener {
    final Audio529232 activity;
    final AudioItem item;

    Audio529232_LiveStreamInfoListener(Audio529232 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    final public void onTrackLoaded(LoadedTrack track) {
        activity.showTrackInfo(item, track);
    }

    @Override
    final public void onTrackError(String url, int statusCode) {
        // For a missing or unreadable status page the stream's address is kept in
        // lastBadStatusUrl; other errors are ignored.
        if (statusCode == LiveStreamInfoTask.ERROR_NO_STATUS_PAGE
                || statusCode == LiveStreamInfoTask.ERROR_BAD_STATUS) {
            activity.lastBadStatusUrl = url;
        }

    }
}

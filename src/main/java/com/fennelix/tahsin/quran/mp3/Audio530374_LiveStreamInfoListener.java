package com.fennelix.tahsin.quran.mp3;

final class Audio530374_LiveStreamInfoListener implements LiveStreamInfoTask.TrackLoadListener {
    final Audio530374 activity;
    final AudioItem item;

    Audio530374_LiveStreamInfoListener(Audio530374 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onTrackError(String url, int statusCode) {
        // Only a missing or unreadable status page keeps the stream's address in lastBadStatusUrl;
        // all other codes are ignored.
        switch (statusCode) {
            case LiveStreamInfoTask.ERROR_NO_STATUS_PAGE:
            case LiveStreamInfoTask.ERROR_BAD_STATUS:
                activity.lastBadStatusUrl = url;
                break;
            default:
                return;
        }
    }
}

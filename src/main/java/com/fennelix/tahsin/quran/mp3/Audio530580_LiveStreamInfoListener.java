package com.fennelix.tahsin.quran.mp3;

//
// Callback if obtained track data
//
final class Audio530580_LiveStreamInfoListener implements LiveStreamInfoTask.TrackLoadListener {
	final Audio530580 activity;
	final AudioItem item;
	
    Audio530580_LiveStreamInfoListener(Audio530580 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackLoaded(LoadedTrack track) {
    	// The track data is attached to the AudioItem captured when this callback was made.
    	activity.showTrackInfo(item, track);
   }
    @Override
    public final void onTrackError(String url, int statusCode) {
    	// record the address of the stream whose status page was bad
    	if (statusCode == LiveStreamInfoTask.ERROR_NO_STATUS_PAGE
    			|| statusCode == LiveStreamInfoTask.ERROR_BAD_STATUS) {
    		activity.lastBadStatusUrl = url;
    	}
    }		
}

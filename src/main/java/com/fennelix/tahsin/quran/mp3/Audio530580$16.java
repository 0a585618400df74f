package com.fennelix.tahsin.quran.mp3;

//
// Callback if obtained track data
//
final class Audio530580$16 implements LiveStreamInfoTask.TrackLoadListener {
	final Audio530580 outer;
	final AudioItem item;
	
    Audio530580$16(Audio530580 mp3, AudioItem item) {
        super();
        this.outer = mp3;
        this.item = item;
    }
    @Override
    public final void onTrackLoaded(LoadedTrack ti) {
    	// The track data is attached to the AudioItem captured when this callback was made.
    	outer.showTrackInfo(item, ti);
   }
    @Override
    public final void onTrackError(String html, int trackNumber) {
    	// record the address of the stream whose status page was bad
    	if (trackNumber == -3 || trackNumber == -1) {
    		outer.lastBadHtml = html;
    	}
    }		
}

package com.fennelix.tahsin.quran.mp3;

//
// Display Track Info if it is obtained
//
final class Audio530580_TrackInfoCallback implements TrackInfoCallback {
	final Audio530580 activity;
	final AudioItem item;

    Audio530580_TrackInfoCallback(Audio530580 activity, AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }
    @Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 opens, and the pending request is cleared.
		activity.removeDialog(Audio530580.DIALOG_GETTING_TRACK_INFO);
		activity.dismissProgressDialog();
		activity.trackInfoTitle = item.title;
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			// A null TrackInfo still opens the info dialog, with empty artist, album and year.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio530580.DIALOG_ASSET_INFO);
	}		
}

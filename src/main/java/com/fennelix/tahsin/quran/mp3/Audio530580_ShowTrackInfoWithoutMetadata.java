package com.fennelix.tahsin.quran.mp3;

//
// Display Track Info if it is NOT obtained
//
final class Audio530580_ShowTrackInfoWithoutMetadata implements Runnable {
	final Audio530580 activity;
	final AudioItem item;
	
	Audio530580_ShowTrackInfoWithoutMetadata(Audio530580 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		// Same dialog as with fetched data, but only the item's own title and description are
		// filled in.
		activity.removeDialog(Audio530580.DIALOG_GETTING_TRACK_INFO);
		activity.dismissProgressDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio530580.DIALOG_ASSET_INFO);
	}
}

package com.fennelix.tahsin.quran.mp3;

//
// Display Track Info if it is obtained
//
final class Audio530580$17 implements TrackInfoCallback {
	final Audio530580 outer;
	final AudioItem item;

    Audio530580$17(Audio530580 mp3, AudioItem item) {
    	super();
    	this.outer = mp3;
    	this.item = item;
    }
    @Override
	public final void onTrackInfo(TrackMetadata ti) {
		// Dialog 3 is removed before dialog 2 opens, and the pending request is cleared.
		outer.removeDialog(3);
		outer.dismissProgressDialog();
		outer.trackInfoTitle = item.title;
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			// A null TrackInfo still opens the info dialog, with empty artist, album and year.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}		
}

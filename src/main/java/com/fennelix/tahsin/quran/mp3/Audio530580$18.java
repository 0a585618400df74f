package com.fennelix.tahsin.quran.mp3;

//
// Display Track Info if it is NOT obtained
//
final class Audio530580$18 implements Runnable {
	final Audio530580 outer;
	final AudioItem item;
	
	Audio530580$18(Audio530580 mp3, AudioItem item) {
		super();
		this.outer = mp3;
		this.item = item;
	}
	@Override
	public final void run() {
		// Same dialog as with fetched data, but only the item's own title and description are
		// filled in.
		outer.removeDialog(3);
		outer.dismissProgressDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

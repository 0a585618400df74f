package com.fennelix.tahsin.quran.mp3;

import android.widget.Toast;

final class Audio530580$19 implements Runnable {
	final Audio530580 outer;
 	
	Audio530580$19(Audio530580 mp3) {
		super();
		this.outer = mp3;
	}
	@Override
	public final void run() {
		// Dialog 3 is closed before the toast so that the failure message is not hidden behind it.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.fennelix.tahsin.quran.mp3;

import android.widget.Toast;

final class Audio530580_TrackInfoFailure implements Runnable {
	final Audio530580 activity;
 	
	Audio530580_TrackInfoFailure(Audio530580 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		// Dialog 3 is closed before the toast so that the failure message is not hidden behind it.
		activity.removeDialog(Audio530580.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

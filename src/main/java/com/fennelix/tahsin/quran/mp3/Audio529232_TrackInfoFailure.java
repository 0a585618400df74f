package com.fennelix.tahsin.quran.mp3;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and reports that the track info could not be loaded.
 */
final class Audio529232_TrackInfoFailure implements Runnable {
    final Audio529232 activity;

    Audio529232_TrackInfoFailure(Audio529232 activity) {
        this.activity = activity;
    }

    @Override
    final public void run() {
        activity.removeDialog(Audio529232.GETTING_TRACK_INFO_DIALOG);
        // The activity serves as the Toast context.
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

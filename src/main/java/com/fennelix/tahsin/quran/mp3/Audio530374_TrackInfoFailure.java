package com.fennelix.tahsin.quran.mp3;

import android.widget.Toast;

final class Audio530374_TrackInfoFailure implements Runnable {
    final Audio530374 activity;

    Audio530374_TrackInfoFailure(Audio530374 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the toast so the spinner does not stay on screen
        // after the failure.
        activity.removeDialog(Audio530374.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

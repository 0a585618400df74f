package com.fennelix.tahsin.quran.mp3;

import android.widget.Toast;

final class Audio530374$19 implements Runnable {
    final Audio530374 owner;

    Audio530374$19(Audio530374 outer) {
        this.owner = outer;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the toast so the spinner does not stay on screen
        // after the failure.
        owner.removeDialog(3); // PROGRESS_DIALOG
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

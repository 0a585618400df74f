package com.fennelix.tahsin.quran.mp3;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and reports that the track info could not be loaded.
 */
final class Audio529232$19 implements Runnable {
    final Audio529232 this$0;

    Audio529232$19(Audio529232 audio) {
        this.this$0 = audio;
    }

    @Override
    final public void run() {
        this.this$0.removeDialog(3);
        // The activity serves as the Toast context.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

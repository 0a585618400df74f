package com.fennelix.tahsin.quran.mp3;

/** Told the result of a track info task. */
public interface RemoteInfoCallback {
    void onLoadedTrack(LoadedTrack track);

    default void onCancelled() {
    }

    /** The task failed; taskResult says why. */
    void onError(boolean cancelled, String taskResult);
}

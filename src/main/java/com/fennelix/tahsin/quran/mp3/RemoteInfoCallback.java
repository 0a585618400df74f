package com.fennelix.tahsin.quran.mp3;

/**
 * Told the result of a track info task. A callback that handles no failure is told an empty
 * track instead.
 */
public interface RemoteInfoCallback {
    void onLoadedTrack(LoadedTrack track);

    default void onCancelled() {
    }

    /** The task failed; taskResult says why. */
    default void onError(boolean cancelled, String taskResult) {
        onLoadedTrack(LoadedTrack.empty());
    }
}

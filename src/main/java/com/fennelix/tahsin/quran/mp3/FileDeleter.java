/*
 * Deletes the file at the first given path on a background thread, then hands the callback, on the
 * main thread, whether the file is gone.
 */
package com.fennelix.tahsin.quran.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and answers on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Counts as success when deletion fails but the file no longer exists, such as a path that
        // was already missing.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}

/*
 * One-shot AsyncTask: doInBackground deletes the first path passed to execute, and onPostExecute
 * gives the result to the callback supplied at construction.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then reports on the main thread whether
 * it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface ResultCallback {
        void onResult(boolean deleted);
    }

    private final ResultCallback callback;

    FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already missing counts as deleted; only a file still present after delete
        // gives false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}

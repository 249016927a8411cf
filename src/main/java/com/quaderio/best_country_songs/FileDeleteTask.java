/*
 * Runs the deletions on an AsyncTask worker and reports one combined result on the main thread
 * through FileDeleteCallback.
 */
package com.quaderio.best_country_songs;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread; the callback hears whether all of them are gone.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as deleted when delete succeeds or the file is already absent. So
            // paths {"a", "gone"}, with "a" removed and "gone" never there, still give true.
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}

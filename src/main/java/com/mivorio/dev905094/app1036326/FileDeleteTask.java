/*
 * Deletes the given paths on a background thread, then hands one result to the callback on the
 * main thread: true only when every delete succeeded.
 */
package com.mivorio.dev905094.app1036326;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the callback whether all of them went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultCallback {
        void onDeleted(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // With &=, every delete runs even after a failure. Zero paths report true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}

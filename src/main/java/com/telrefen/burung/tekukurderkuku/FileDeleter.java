/*
 * Deletes a batch of paths on an AsyncTask worker thread. doInBackground folds every result into
 * one flag, and onPostExecute hands that flag to the listener on the main thread.
 */
package com.telrefen.burung.tekukurderkuku;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener on the main thread whether every one
 * of them was deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteListener {
        void onDeleteResult(boolean result);
    }

    private final FileDeleteListener listener;

    FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // &= still tries every remaining path after a failure, but any single false makes the
            // whole result false, including a path with no file; an empty batch gives true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDeleteResult(result);
    }
}

/*
 * Deletes the file at the first path passed to execute on a background thread, then hands
 * File.delete's result to the listener on the UI thread. Only paths[0] is read, and a non-empty
 * directory reports false.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleteResult(success);
    }
}

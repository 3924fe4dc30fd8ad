/*
 * Deletes the first path given on an AsyncTask worker and hands File.delete's result to the
 * callback on the main thread.
 */
package com.syriVan;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells its callback, on the main thread, whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onResult(boolean _success);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback _callback) {
    callback = _callback;
  }

  @Override
  protected Boolean doInBackground(String... _paths) {
    // False covers both a missing file and one that couldn't be removed.
    return new File(_paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean _deleted) {
    callback.onResult(_deleted);
  }
}

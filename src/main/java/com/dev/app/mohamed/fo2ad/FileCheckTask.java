/*
 * Deletes the given paths on a worker thread and hands one combined result to the callback on the
 * main thread.
 */
package com.dev.app.mohamed.fo2ad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether every one is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {

  public interface FileCheckCallback {
    void onChecked(boolean success);
  }

  private final FileCheckCallback callback;

  public FileCheckTask(final FileCheckCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    boolean success = true;
    for (final String path : paths) {
      final File file = new File(path);
      // A path that does not exist counts as gone. The loop keeps going after a failure, so every
      // path is tried, and one failed delete makes the result false.
      success &= !file.exists() || file.delete();
    }
    return success;
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    callback.onChecked(success);
  }
}

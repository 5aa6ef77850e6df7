/*
 * Opens the URL with MediaMetadataRetriever on a worker thread and reads its tags through
 * readTags. It passes the TrackInfo, or null, to the callback on the main thread.
 */
package com.dev.app.mohamed.fo2ad;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class MetadataFetchTask extends MetadataLoader<String> {

  private final ResultCallback callback;

  public MetadataFetchTask(final ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Object doInBackground(final String... urls) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return readTags(retriever);
    }
    catch (final RuntimeException e) {
      return null;
    }
    finally {
      try {
        retriever.release();
      }
      catch (final IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(final Object result) {
    callback.onResult((TrackInfo) result);
  }
}

/*
 * Reads an asset's media tags off the UI thread. A MediaMetadataRetriever reads the descriptor's
 * slice of the packed assets, readTags turns that into the result, and onPostExecute hands the
 * result to the callback, or null when reading threw.
 */
package com.dev.app.mohamed.fo2ad;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file in the app's assets.
 */
public class AssetLoadTask extends MetadataLoader<AssetFileDescriptor> {

  private final ResultCallback callback;

  public AssetLoadTask(final ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Object doInBackground(final AssetFileDescriptor... assets) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
      return readTags(retriever);
    }
    catch (final RuntimeException e) {
      return null;
    }
    finally {
      // The retriever and the descriptor are freed whether reading worked or not.
      try {
        retriever.release();
        assets[0].close();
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

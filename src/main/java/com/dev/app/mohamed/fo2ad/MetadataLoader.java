/*
 * The base task for the metadata lookups. Its Object result lets a subclass return either data or
 * an error code, and readTags is shared by the retriever-based lookups.
 */
package com.dev.app.mohamed.fo2ad;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The track-info lookups: each runs in the background and reports to its callback on the main
 * thread.
 */
public abstract class MetadataLoader<P> extends AsyncTask<P, Void, Object> {

  /** The tags the retriever holds, or null when it holds none. */
  static TrackInfo readTags(final MediaMetadataRetriever retriever) {
    final TrackInfo info = new TrackInfo();
    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    // A file that has only some of the four tags still yields an info object, with the missing
    // tags null.
    return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
  }
}

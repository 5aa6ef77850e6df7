/*
 * One-method callback whose TrackInfo argument may be null.
 */
package com.dev.app.mohamed.fo2ad;

/**
 * Gets the tags a file task read, or null when it could read none.
 */
public interface ResultCallback {

  void onResult(TrackInfo info);
}

/*
 * Static switches for the offline cache. Only the storage check reads device state; the other two
 * always return true.
 */
package com.dev.app.mohamed.fo2ad;

import android.os.Environment;

/**
 * The offline cache's settings.
 */
public final class CacheSettings {

  private CacheSettings() {
  }

  /** Cached files live on external storage, which must be mounted. */
  public static boolean isStorageAvailable() {
    // Read-only, removed or unmounted storage gives a state other than MEDIA_MOUNTED, so it
    // returns false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** Downloaded files are kept (as long as they exist). */
  public static boolean isCacheEnabled() {
    return true;
  }

  /** Downloads still queued when the app last stopped are started again. */
  public static boolean isAutoDownload() {
    return true;
  }
}

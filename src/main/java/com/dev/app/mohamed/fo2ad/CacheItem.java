/*
 * A plain data holder for one cached track, which callers read and write through its public
 * fields.
 */
package com.dev.app.mohamed.fo2ad;

/**
 * One entry of the offline cache: where the downloaded file of a track is, whether it is there, and
 * the track's download or play state.
 */
public class CacheItem {

  public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  /**
   * empty always returns this one shared object, which starts with pinned false, an empty path,
   * state NONE and progress 0.
   */
  private static final CacheItem EMPTY = new CacheItem();

  /** The file is downloaded and kept. */
  public boolean pinned;

  public String path = "";

  public CacheState state = CacheState.NONE;

  /** The stored play position in ms. */
  public int progress;

  public static CacheItem empty() {
    return EMPTY;
  }
}

/*
 * Keeps one cache file's entries in a ConcurrentHashMap keyed by track uri. Lookups never return
 * null, because getItem falls back to CacheItem.empty(). The setters create an entry on first use,
 * and setStatus and setDownloaded then notify statusListener. merge folds a loaded file into this
 * map and may delete duplicate downloads on disk.
 */
package com.dev.app.mohamed.fo2ad;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, by key (a track's uri), and where their downloaded files go.
 */
public class AudioCacheMap {

  /** Told when a file of the cache was deleted, or could not be. */
  public interface DeleteListener {
    void onDeleted(String key, String path, boolean success);
  }

  /**
   * Returned by shared() while the shared file is not loaded, so callers always get a map instead
   * of null.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /** The cache file every screen makes current in AudioCacheService. */
  static final String SHARED_FILENAME = "audio_cache.dat";

  final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

  public DeleteListener deleteListener;

  public StatusListener statusListener;

  public AudioCacheMap(final DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  public boolean contains(final String key) {
    // The null check matters because ConcurrentHashMap throws NullPointerException for a null key.
    return key != null && items.containsKey(key);
  }

  public CacheItem getItem(final String key) {
    final CacheItem item = key != null ? items.get(key) : null;
    // A missing key yields CacheItem.empty(), so isCached and getStatus can read its fields
    // directly.
    return item != null ? item : CacheItem.empty();
  }

  /**
   * Used by every setter, so setting any one field of a new key stores a whole default entry for
   * it.
   */
  private CacheItem entry(final String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /** The map of the shared cache file, or EMPTY while none is loaded. */
  static AudioCacheMap shared() {
    final AudioCacheMap map = AudioCacheService.getMap(SHARED_FILENAME);
    return map != null ? map : EMPTY;
  }

  /** The path of the key's downloaded file, or null when there is none. */
  String cachedFile(final String key) {
    // A path is returned only when the entry is pinned and its file still exists; AudioService
    // plays from it and otherwise streams the uri.
    return isCached(key) && new File(getPath(key)).isFile() ? getPath(key) : null;
  }

  /** The file is downloaded and kept. */
  public boolean isCached(final String key) {
    return getItem(key).pinned;
  }

  /**
   * The full path of an entry's file; for a name that is no key, the path of the file of that name
   * in the cache directory.
   */
  public String getPath(final String key) {
    if (contains(key)) {
      return items.get(key).path;
    }
    // Example: the name music/a.mp3 with no entry gives <cache dir>/a.mp3, since File.getName
    // keeps only the last segment; a null or empty key gives an empty string.
    return key == null || key.length() == 0 ? "" : new File(getDirectory(), new File(key).getName()).getPath();
  }

  public void setPath(final String key, final String path) {
    entry(key).path = path;
  }

  /** A path in the cache directory for the key's file, named after the key so that keys never share one. */
  public String buildPath(final String key) {
    final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
    // The hex of the whole key's hashCode comes first, so two uris ending in the same name get
    // different files; a negative hash such as -1 prints as ffffffff.
    return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
  }

  /** The app's own folder on external storage. */
  public String getDirectory() {
    // This is on external storage, unlike the cache file itself, which the loader and saver keep
    // in the app's private files.
    return new File(Environment.getExternalStorageDirectory(), "Android/data/" + getClass().getPackage().getName() + "/files/audio_cache").getPath();
  }

  public CacheItem.CacheState getStatus(final String key) {
    return getItem(key).state;
  }

  public void setStatus(final String key, final CacheItem.CacheState state) {
    entry(key).state = state;
    // The listener runs after the state is stored, so it already sees the new value.
    changed(key, state);
  }

  public void setDownloaded(final String key, final boolean downloaded) {
    final CacheItem item = entry(key);
    item.pinned = downloaded;
    // The state passed on is whatever the entry already had; only the pinned flag changed.
    changed(key, item.state);
  }

  public void setProgress(final String key, final int progress) {
    // Progress changes are stored silently, without notifying statusListener.
    entry(key).progress = progress;
  }

  private void changed(final String key, final CacheItem.CacheState state) {
    if (statusListener != null) {
      statusListener.onStatusChanged(key, state);
    }
  }

  /**
   * Takes in the other map's entries. Where both have downloaded the same track to different files,
   * this map's file is kept and the other one is deleted.
   */
  public void merge(final AudioCacheMap other) {
    for (final Map.Entry<String, CacheItem> e : other.items.entrySet()) {
      final CacheItem mine = items.get(e.getKey());
      final CacheItem theirs = e.getValue();
      // Their entry wins when this map lacks the key or when only theirs is pinned; the other
      // map's CacheItem object itself is stored.
      if (mine == null || (!mine.pinned && theirs.pinned)) {
        items.put(e.getKey(), theirs);
      }
      else if (theirs.pinned && !theirs.path.equals(mine.path)) {
        // Reaching here with theirs pinned means mine is pinned too, so their copy at a different
        // path is deleted and mine is kept; an unpinned entry of theirs for a key this map already
        // has is simply dropped.
        final boolean deleted = new File(theirs.path).delete();
        if (deleteListener != null) {
          deleteListener.onDeleted(e.getKey(), theirs.path, deleted);
        }
      }
    }
  }
}

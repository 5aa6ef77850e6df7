/*
 * The key names the entry and the state is the one it moved to.
 */
package com.dev.app.mohamed.fo2ad;

/**
 * Told when a cache entry changes its state.
 */
public interface StatusListener {

  void onStatusChanged(String key, CacheItem.CacheState s);
}

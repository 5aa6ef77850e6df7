/*
 * Records a finished download in a cache file that may not be loaded. It uses the registered map
 * when there is one, else reads the file, else starts from an empty map. Then it writes the whole
 * map back with AudioCacheSaver.write.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in another cache file (AUDIO_CACHE_FILENAME)
 * than the current one, and reports SAVED or ERROR with the extras it got.
 */
public class AudioCacheUpdater extends IntentService {

  private static final String PREFIX = "com.dev.app.mohamed.fo2ad.";

  public static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.foreground(this);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // Intents with any other action are dropped without a broadcast.
    if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
      return;
    }
    final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra(PREFIX + "extra.KEY");
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getMap(filename);
      if (map == null) {
        try {
          map = AudioCacheLoader.read(this, filename);
        }
        catch (final FileNotFoundException e) {
          // A missing file is not an error here, because the first entry creates it; other read
          // failures still end as ERROR.
          map = new AudioCacheMap(null);
        }
      }
      map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
      map.setDownloaded(key, true);
      // setDownloaded and setStatus each notify a listener on a registered map; this second call
      // is the one that delivers DOWNLOADED.
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.write(this, filename, map);
    }
    catch (final IOException e) {
      result = "ERROR";
    }
    // putExtras copies every extra of the request, so the receiver gets KEY, PATH and the file
    // name back alongside the result.
    final Intent report = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result).putExtras(intent);
    report.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(report);
  }
}

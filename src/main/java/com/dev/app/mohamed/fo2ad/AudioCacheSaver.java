/*
 * Counterpart of AudioCacheLoader: write stores each entry under the keys path, pinned, state and
 * progress that read parses back. The outcome is broadcast locally with the file name. write and
 * foreground are also used by AudioCacheUpdater.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's private
 * files, and reports SAVED or ERROR. Started as a foreground service, so the write is not cut off.
 */
public class AudioCacheSaver extends IntentService {

  private static final String PREFIX = "com.dev.app.mohamed.fo2ad.";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // foreground is called in onCreate, so the notification is up before any intent is handled.
    foreground(this);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
    String result = "SAVED";
    try {
      final AudioCacheMap map = AudioCacheService.getMap(filename);
      if (map == null) {
        // A name with no registered map ends as ERROR, and openFileOutput is never reached, so an
        // existing file is left as it was.
        throw new IOException("No cache registered as " + filename);
      }
      write(this, filename, map);
    }
    catch (final IOException e) {
      result = "ERROR";
    }
    final Intent report = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
    report.addCategory(Intent.CATEGORY_DEFAULT);
    report.putExtra(PREFIX + "extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(report);
  }

  /** Shows the cache's notification, as a service started in the foreground must. */
  static void foreground(final Service service) {
    // The same notification id and channel serve both this service and AudioCacheUpdater, so they
    // share one notification.
    service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.saving_cache)).build());
  }

  static void write(final Context context, final String filename, final AudioCacheMap map) throws IOException {
    // MODE_PRIVATE truncates the file on open, so the write replaces earlier contents rather than
    // adding to them.
    final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
    try {
      final JSONObject file = new JSONObject();
      for (final Map.Entry<String, CacheItem> e : map.items.entrySet()) {
        final CacheItem item = e.getValue();
        // state is stored by enum name, which CacheState.valueOf turns back into the value on
        // load.
        file.put(e.getKey(), new JSONObject().put("path", item.path).put("pinned", item.pinned)
            .put("state", item.state.name()).put("progress", item.progress));
      }
      out.write(file.toString().getBytes("UTF-8"));
    }
    catch (final JSONException e) {
      throw new IOException("Cache not written", e);
    }
    finally {
      out.close();
    }
  }
}

/*
 * Runs on the IntentService worker thread, one intent at a time, and reports only by local
 * broadcast, so listeners must register with LocalBroadcastManager. read is shared with
 * AudioCacheUpdater, which falls back to it when no map is registered for a file.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a cache file (FILENAME, in the app's private files) into a map registered under that name
 * with AudioCacheService.putMap, and reports LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

  private static final String PREFIX = "com.dev.app.mohamed.fo2ad.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
    String result;
    try {
      // putMap is reached only when read returns, so a missing or unreadable file never registers
      // a map.
      final AudioCacheMap map = read(this, filename);
      AudioCacheService.putMap(filename, map);
      result = "LOADED";
    }
    catch (final FileNotFoundException e) {
      // FileNotFoundException is caught before IOException, its superclass, so a missing file gets
      // its own result instead of ERROR.
      result = "FILE_NOT_FOUND";
    }
    catch (final IOException e) {
      result = "ERROR";
    }
    // The action is the fixed prefix plus the result, for example
    // com.dev.app.mohamed.fo2ad.AudioCacheLoader.broadcast.LOADED; with CATEGORY_DEFAULT added, a
    // receiver's filter must list that category.
    final Intent report = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
    report.addCategory(Intent.CATEGORY_DEFAULT);
    report.putExtra(PREFIX + "extra.FILENAME", filename);
    // MERGE_AND_DELETE is passed back as received, defaulting to false, so the receiver learns
    // what to do with the loaded map.
    report.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(report);
  }

  /** The entries of a cache file written by AudioCacheSaver. */
  static AudioCacheMap read(final Context context, final String filename) throws IOException {
    // openFileInput throws FileNotFoundException when the file is absent, which onHandleIntent
    // reports as FILE_NOT_FOUND.
    final InputStream in = context.openFileInput(filename);
    try {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
        bytes.write(buffer, 0, n);
      }
      final JSONObject file = new JSONObject(bytes.toString("UTF-8"));
      final AudioCacheMap map = new AudioCacheMap(null);
      for (final Iterator<String> keys = file.keys(); keys.hasNext(); ) {
        final String key = keys.next();
        final JSONObject entry = file.getJSONObject(key);
        final CacheItem item = new CacheItem();
        item.path = entry.getString("path");
        item.pinned = entry.getBoolean("pinned");
        // valueOf throws IllegalArgumentException for an unknown state name. That exception is
        // caught below along with JSONException and rethrown as an IOException, so one bad entry
        // fails the whole file.
        item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
        item.progress = entry.getInt("progress");
        map.items.put(key, item);
      }
      return map;
    }
    catch (final JSONException | IllegalArgumentException e) {
      throw new IOException("Bad cache file " + filename, e);
    }
    finally {
      in.close();
    }
  }
}

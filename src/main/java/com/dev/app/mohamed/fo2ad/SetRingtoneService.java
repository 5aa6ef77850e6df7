/*
 * Each request runs on the IntentService worker thread. It reads the item, its asset folder and
 * the sound type from the intent, builds media-store values that flag the file as that kind of
 * sound, writes the file, then makes the inserted uri the default for the type. On API 29 and
 * later the media-store row is inserted first and the file is written through its output stream;
 * before that, the file is written to the public folder first and then registered by its path.
 * Every result broadcast carries the requested type, and any IOException or runtime failure
 * becomes an ERROR broadcast.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset from its
 * playlist's folder, a remote file from the cache or else from the network) into the shared
 * Ringtones, Notifications or Alarms folder as that kind of sound in the media store, and sets it as
 * the default. Reports RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

  private static final String PREFIX = "com.dev.app.mohamed.fo2ad.SetRingtoneService.";

  public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

  public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

  public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

  public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";

  public static final String ERROR = PREFIX + "ERROR";

  public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A missing type means ringtone; the type also picks the folder and which IS_ flag is true.
    final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    final Intent result = new Intent().putExtra(EXTRA_RINGTONE_TYPE, type);
    try {
      // Example: TYPE_ALARM goes to the Alarms folder, TYPE_NOTIFICATION to Notifications, and any
      // other value, ringtone included, to Ringtones.
      final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
          : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
      // The copy keeps the last path segment of the item's uri as its name in every case; for an
      // asset uri a/b.mp3 the name is b.mp3.
      final String name = Uri.parse(item.uri).getLastPathSegment();
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // The MIME type comes from the name's extension; an unknown extension stores a null type.
      values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      // For the three standard types exactly one flag above is true, and the sound is never marked
      // as music.
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
      final Uri sound;
      if (Build.VERSION.SDK_INT >= 29) {
        // The media store places the file in the shared folder and hands out its stream.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        // A null uri here skips the copy and is reported as an error below.
        sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (sound != null) {
          copy(open(item, folder), getContentResolver().openOutputStream(sound));
        }
      }
      else {
        final File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // A folder that cannot be made shows up as the FileOutputStream failing, which is reported
        // as an error.
        target.getParentFile().mkdirs();
        copy(open(item, folder), new FileOutputStream(target));
        // Before API 29 the media store learns the file's path from the DATA column, and the
        // content uri is chosen from that path.
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
      }
      // Covers a failed insert on either path; the message names the file.
      if (sound == null) {
        throw new IOException(getString(R.string.unable_to_save_file, name));
      }
      // Reached only when the file is written and registered, so any failure above leaves the
      // default sound unchanged.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
      result.setAction(RINGTONE_SET);
    }
    catch (final IOException | RuntimeException e) {
      // Runtime failures, such as a missing item extra, are reported the same way; the message is
      // the exception's toString.
      result.setAction(ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
    }
    // Lets receivers whose filter lists CATEGORY_DEFAULT match this broadcast.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // Sent locally in every case, so a listener always hears either RINGTONE_SET or ERROR.
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /**
   * Tries sources in order: app asset, then the cached copy, then a fresh HTTP download. Example:
   * folder x and uri a.mp3 open the asset x/a.mp3, while an empty or null folder opens a.mp3.
   */
  private InputStream open(final AudioItem item, final String folder) throws IOException {
    if (item.isAsset()) {
      return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
    }
    final String cached = AudioCacheMap.shared().cachedFile(item.uri);
    if (cached != null) {
      return new FileInputStream(cached);
    }
    final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
    // Any final status other than 200 becomes an IOException carrying the code and the uri.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException(connection.getResponseCode() + " " + item.uri);
    }
    return connection.getInputStream();
  }

  /**
   * Copies in 8 KB chunks until read returns -1, then closes both streams in finally, output
   * first, so the caller hands over ownership of both.
   */
  private static void copy(final InputStream in, final OutputStream out) throws IOException {
    try {
      final byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
    }
    finally {
      out.close();
      in.close();
    }
  }
}

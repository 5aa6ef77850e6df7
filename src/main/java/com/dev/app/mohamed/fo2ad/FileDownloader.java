/*
 * Fetches a URL over HTTP into a ".part" file beside the target, then renames it into place once
 * the whole body is written. onStartCommand sees every intent as it arrives and records cancels in
 * a concurrent set. onHandleIntent runs the queued requests one by one on the worker thread,
 * checking that set before starting and between buffer reads. Every outcome goes out as a local
 * broadcast whose action is the broadcast prefix plus the report kind, and which copies the
 * request's extras.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request (FROM_URI to TO_PATH), one at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR; each report carries the request's extras. A CANCEL for
 * a uri stops its running or queued download.
 */
public class FileDownloader extends IntentService {

  private static final String PREFIX = "com.dev.app.mohamed.fo2ad.";

  private static final String EXTRA = PREFIX + "extra.";

  private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

  public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

  /**
   * onStartCommand adds to this set on the main thread, and the worker removes from it. Removing a
   * uri uses up its cancel, so one cancel stops one download only.
   */
  private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread, so a cancel reaches a download that is already running.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // Cancel intents also reach the worker queue, but their work was already done in
    // onStartCommand, so here they are dropped.
    if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
    final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    if (cancelled.remove(uri)) {
      report(intent, "CANCELLED");
      return;
    }
    // An existing target is reported as downloaded without any network access, unless OVERWRITE is
    // true.
    if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
      report(intent, "DOWNLOADED");
      return;
    }
    final File partial = new File(target.getPath() + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // Any status other than 200 becomes an error whose message is the code and the server's
      // reason text.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
      }
      final String type = connection.getContentType();
      final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      // Only the media type before any ";" is compared, so "audio/mpeg; charset=x" is checked as
      // "audio/mpeg".
      if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
        throw new IOException(getString(R.string.error_unacceptable_file_type, type));
      }
      report(intent, "DOWNLOADING");
      // getContentLength gives -1 when the server sends no length, so receivers can get
      // TOTAL_BYTES of -1.
      final long total = connection.getContentLength();
      long done = 0;
      target.getParentFile().mkdirs();
      final InputStream in = connection.getInputStream();
      final OutputStream out = new FileOutputStream(partial);
      try {
        final byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
          // The cancel check runs before each write, so a cancel takes effect within one 8192-byte
          // read. The partial file is removed and the target is left as it was.
          if (cancelled.remove(uri)) {
            out.close();
            partial.delete();
            report(intent, "CANCELLED");
            return;
          }
          out.write(buffer, 0, n);
          done += n;
          // A progress report goes out for every read. A 1 MB body gives at least 128 broadcasts,
          // because 1048576 / 8192 = 128 and reads can return less.
          final Intent progress = report(intent, null);
          progress.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
          send(progress, "PROGRESS");
        }
      }
      finally {
        out.close();
        in.close();
      }
      // The target appears only after the full body is in the ".part" file, so receivers of
      // DOWNLOADED never see a partial target.
      if (!partial.renameTo(target)) {
        throw new IOException(getString(R.string.unable_to_save_file, target.getPath()));
      }
      report(intent, "DOWNLOADED");
    }
    catch (final IOException | RuntimeException e) {
      // Any failure in the try removes the partial file. It then sends ERROR with the exception's
      // message, or with its toString when the message is null.
      partial.delete();
      final Intent error = report(intent, null);
      error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
      send(error, "ERROR");
    }
    finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /** A report with the request's extras; sent at once when a kind is given. */
  private Intent report(final Intent request, final String kind) {
    // Every extra of the request is copied, so a receiver can tell which request a report belongs
    // to from its own extras.
    final Intent report = new Intent().putExtras(request);
    if (kind != null) {
      send(report, kind);
    }
    return report;
  }

  private void send(final Intent report, final String kind) {
    report.setAction(BROADCAST + kind);
    // An intent filter matches only when it lists every category of the intent, so receivers'
    // filters must include CATEGORY_DEFAULT.
    report.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(report);
  }
}

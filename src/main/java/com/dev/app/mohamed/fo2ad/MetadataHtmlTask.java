/*
 * Fetches the status page beside a stream on a worker thread, strips its HTML tags and parses the
 * comma-separated values into a TrackMetadata. doInBackground returns either that object or an
 * Integer error code, and onPostExecute tells them apart by type. url is saved during the
 * background run so the error callback can name it.
 */
package com.dev.app.mohamed.fo2ad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast-style status page ("7.html" beside the stream: current
 * listeners, status, peak, max, unique listeners, bitrate, song title). A page that cannot be read
 * is reported with onError(url, -1), one that cannot be reached with -3; either way the callback
 * then gets the empty statistics.
 */
public class MetadataHtmlTask extends MetadataLoader<String> {

  public interface ItemCallback {
    void onMetadata(TrackMetadata m);

    default void onError(String url, int errorCode) {
    }

    default void onCancelled() {
    }
  }

  private final ItemCallback callback;

  private String url;

  public MetadataHtmlTask(final ItemCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Object doInBackground(final String... streams) {
    url = streams[0];
    final StringBuilder page = new StringBuilder();
    try {
      final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        // readLine drops line breaks, so a page split over several lines is joined into one string
        // before parsing.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          page.append(line);
        }
        reader.close();
      }
      finally {
        connection.disconnect();
      }
    }
    catch (final IOException e) {
      // Timeouts, unreachable hosts and HTTP error statuses all end up here as IOException.
      return -3;
    }
    // The limit of 7 keeps commas inside the song title: "5,1,9,100,7,128,A, B" gives the title
    // "A, B".
    final String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return -1;
    }
    try {
      final TrackMetadata metadata = new TrackMetadata();
      metadata.currentListeners = Integer.parseInt(fields[0].trim());
      metadata.status = Integer.parseInt(fields[1].trim());
      metadata.peakListeners = Integer.parseInt(fields[2].trim());
      metadata.maxListeners = Integer.parseInt(fields[3].trim());
      metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
      metadata.bitrate = Integer.parseInt(fields[5].trim());
      metadata.streamTitle = fields[6].trim();
      return metadata;
    }
    catch (final NumberFormatException e) {
      return -1;
    }
  }

  @Override
  protected void onPostExecute(final Object result) {
    if (result instanceof TrackMetadata) {
      callback.onMetadata((TrackMetadata) result);
    }
    else {
      // The cast holds because doInBackground returns only a TrackMetadata or an Integer.
      callback.onError(url, (Integer) result);
      callback.onMetadata(TrackMetadata.empty());
    }
  }

  @Override
  protected void onCancelled(final Object result) {
    callback.onCancelled();
  }
}

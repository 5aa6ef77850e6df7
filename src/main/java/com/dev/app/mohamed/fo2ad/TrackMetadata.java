/*
 * Plain holder of a live stream's status and listener counts, with one shared empty instance for
 * when no statistics exist.
 */
package com.dev.app.mohamed.fo2ad;

/**
 * A live stream's statistics from its Shoutcast-style status page.
 */
public class TrackMetadata {

  private static final TrackMetadata EMPTY = new TrackMetadata();

  /** Not 0 when the stream is up. */
  public int status;

  public int currentListeners;

  public int uniqueListeners;

  public int peakListeners;

  public int maxListeners;

  public int bitrate;

  /**
   * Package-private so code in this package can set it; it starts empty rather than null.
   */
  String streamTitle = "";

  /** The one instance that stands for "no statistics". */
  public static TrackMetadata empty() {
    return EMPTY;
  }

  public String getStreamTitle() {
    return streamTitle;
  }
}

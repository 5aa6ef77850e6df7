/*
 * Plain holder of four tag strings, any of which may be left null.
 */
package com.dev.app.mohamed.fo2ad;

/**
 * A file's tags.
 */
public class TrackInfo {

  public String title;

  public String artist;

  public String album;

  public String year;
}

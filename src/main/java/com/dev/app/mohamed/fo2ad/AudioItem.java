/*
 * Value object carried between screens and AudioService. Source decides how a track is opened:
 * from assets, from the cache or from the network. The Parcelable code sends every field across
 * intents. Comparisons use only source, uri and title; description, artist, album and year are
 * ignored.
 */
package com.dev.app.mohamed.fo2ad;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it comes from (its source and uri) and what the screens show.
 */
public class AudioItem implements Parcelable {

  /** Where a track comes from; the names are the track types of the resource arrays. */
  public enum Source {
    ASSET, URL, STREAM, PLAYLIST;

    /** A live stream has no end and no fixed length. */
    public boolean isLive() {
      return this == STREAM;
    }

    /** The source for a track type ("asset", "url", "stream", "playlist"); unknown types are urls. */
    public static Source fromType(final String type) {
      for (final Source source : values()) {
        // Matching ignores case and surrounding spaces, and a null type counts as empty; for
        // example " Stream " gives STREAM, while "mp3" or null fall through to URL.
        if (source.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
          return source;
        }
      }
      return URL;
    }
  }

  private static final AudioItem EMPTY = new AudioItem(Source.URL, "", "", "");

  public String uri;

  public String title;

  public String description;

  public String artist;

  public String album;

  public String year;

  public Source source;

  public AudioItem(final Source source, final String uri, final String title, final String description) {
    this.source = source;
    this.uri = uri;
    this.title = title;
    this.description = description;
  }

  /**
   * The same shared instance is returned each time, not a new item.
   */
  public static AudioItem empty() {
    return EMPTY;
  }

  /** A remote file that can be downloaded into the cache. */
  public boolean isCacheable() {
    // Only URL sources go through the offline cache; STREAM is also remote but is never cached.
    return source == Source.URL;
  }

  /** The track has a web address worth sharing or showing. */
  public boolean isStream() {
    return source == Source.URL || source == Source.STREAM;
  }

  /** The track is a file in the app's assets, under its playlist's folder. */
  public boolean isAsset() {
    return source == Source.ASSET;
  }

  public boolean isSameAs(final AudioItem other) {
    return other != null && source == other.source && TextUtils.equals(uri, other.uri)
        && TextUtils.equals(title, other.title);
  }

  public static boolean areSame(final AudioItem a, final AudioItem b) {
    // Two nulls count as the same, while a null and a non-null never do.
    return a == b || (a != null && a.isSameAs(b));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel out, final int flags) {
    // The fields are written in a fixed order that createFromParcel reads back in the same order,
    // with source sent by enum name.
    out.writeString(source.name());
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(final Parcel in) {
      // Java evaluates constructor arguments left to right, so the four reads land in source, uri,
      // title and description as written.
      final AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(final int size) {
      return new AudioItem[size];
    }
  };
}

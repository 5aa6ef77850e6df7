/*
 * Holds the tracks of one playlist and a cursor, currentIndex, which is -1 when no track is
 * current and otherwise a valid index; every setter keeps that rule. previous, advance and shuffle
 * move the cursor according to the repeat and shuffle modes. PlaylistExpander fills an item list
 * from resource arrays or from M3U lists fetched over HTTP, and build copies that list into a new
 * Playlist. PlaylistLoader writes a Playlist to a JSON file and reads it back. Its state field
 * lets a cancel from another thread stop the work.
 */
package com.dev.app.mohamed.fo2ad;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current position, its repeat and shuffle modes, and the
 * builder (expander) and file loader that the screens and playlist managers use.
 */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum ExpandMode { AUTOMATIC }

  /** Why the playlist moves on: a user's request, or the end of the current track. */
  public enum AdvanceReason { MANUAL, TRACK_ENDED }

  /**
   * Shared by all playlists. reset replaces it, so later shuffles follow a new random sequence.
   */
  private static Random random = new Random();

  public String id;

  public String title;

  public String author;

  public String imageUrl;

  public String description;

  public String category;

  /** The assets folder that holds this playlist's `asset` tracks. */
  public String folder;

  /** The screen that shows this playlist. */
  public String ownerClassName;

  public RepeatMode repeatMode = RepeatMode.OFF;

  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

  /** The player's state for this playlist, as the service last reported it. */
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items;

  private int currentIndex = -1;

  Playlist(final String id, final List<AudioItem> items) {
    this.id = id;
    this.items = items;
    // The storage key is "<folder>/<name>".
    final int slash = id == null ? -1 : id.indexOf('/');
    folder = slash > 0 ? id.substring(0, slash) : "";
  }

  /** True when the track types hold a remote `playlist` entry, which only an expander can fill in. */
  public static boolean isExpandable(final Context ctx, final int trackTypesArrayRes, final int trackFilesArrayRes) {
    final Resources res = ctx.getResources();
    final String[] types = res.getStringArray(trackTypesArrayRes);
    final String[] files = res.getStringArray(trackFilesArrayRes);
    // Stops at the shorter array, so a type with no matching file entry is not counted.
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST) {
        return true;
      }
    }
    return false;
  }

  /** Starts a new shuffle sequence. */
  public static void reset() {
    random = new Random();
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(final int index) {
    return index >= 0 && index < items.size();
  }

  public AudioItem getItem(final int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getUri(final int index) {
    return isValidIndex(index) ? items.get(index).uri : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(final int index) {
    // An out-of-range index, such as 5 in a 3-track list, clears the cursor to -1 instead of
    // throwing.
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isCurrentIndex(final int index) {
    // The index >= 0 check keeps -1 from matching when no track is current.
    return index >= 0 && index == currentIndex;
  }

  public int indexOf(final AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      // Track identity is decided by isSameAs, and the first matching track wins when the list
      // holds duplicates.
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(final String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (TextUtils.equals(items.get(i).uri, uri)) {
        return i;
      }
    }
    return -1;
  }

  /** Moves back one track; from the first track to the last only when all tracks repeat. */
  public void previous() {
    if (items.isEmpty()) {
      return;
    }
    // With no current track (-1), this takes the else branch and moves to 0, or to the last track
    // when all tracks repeat.
    if (currentIndex > 0) {
      currentIndex--;
    }
    else {
      currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
    }
  }

  /**
   * Moves to the track to play next. A finished track plays again when one track repeats; past the
   * last track the list starts over (shuffled anew in shuffle mode) only when all tracks repeat.
   * Returns false when there is no next track.
   */
  public boolean advance(final AdvanceReason reason) {
    if (items.isEmpty()) {
      return false;
    }
    // Only a track that ended repeats; a manual skip moves on even in ONE_TRACK mode. With no
    // current track, the cursor falls through to the next step.
    if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
      return true;
    }
    // With currentIndex at -1, this selects index 0, so advance also picks the first track of a
    // fresh list.
    if (currentIndex + 1 < items.size()) {
      currentIndex++;
      return true;
    }
    if (repeatMode == RepeatMode.ALL_TRACKS) {
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        // The shuffle reorders this playlist's own list in place, then playback starts again at
        // index 0.
        Collections.shuffle(items, random);
      }
      currentIndex = 0;
      return true;
    }
    // When false is returned, the cursor stays on the last track.
    return false;
  }

  /** Reorders the tracks at random; the current track stays current. */
  public void shuffle() {
    final AudioItem current = getCurrentItem();
    Collections.shuffle(items, random);
    if (current != null) {
      // The saved track is looked up again so the cursor follows it to its new position. With no
      // current track, the cursor stays -1.
      currentIndex = items.indexOf(current);
    }
  }

  /** The same playlist: the same id. */
  public boolean matches(final Playlist other) {
    // Two playlists with null ids also match, because TextUtils.equals treats two nulls as equal.
    return other != null && TextUtils.equals(id, other.id);
  }

  /** The same tracks in the same order. */
  public boolean sameAs(final Playlist other) {
    // Sizes are compared first so the loop never reads past the other list.
    if (other == null || other.items.size() != items.size()) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).isSameAs(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  /** The same playlist with the same tracks in the same order and the same current track. */
  public boolean isEqualTo(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Playlist)) {
      return false;
    }
    final Playlist playlist = (Playlist) other;
    // Titles, modes and other fields are ignored; only id, tracks and cursor count. This method is
    // not an override of equals, so collections and hash maps do not use it.
    return matches(playlist) && sameAs(playlist) && currentIndex == playlist.currentIndex;
  }

  /**
   * Builds a playlist from track lists, expanding each remote `playlist` (M3U) entry into its
   * tracks. Screens build a list in place; managers expand it on their worker thread.
   */
  public static class PlaylistExpander {

    public String key;

    public String title;

    public String author;

    public String imageUrl;

    public String description;

    public String category;

    public String ownerClassName;

    public ExpandMode expandMode = ExpandMode.AUTOMATIC;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public RepeatMode repeatMode = RepeatMode.OFF;

    private final List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * pending stays true until expand starts, and running is true only while expand runs.
     * cancelled can be set from any thread and stops expand and readM3u at the next entry or line.
     * volatile makes each thread see the others' writes.
     */
    private volatile boolean pending = true;

    private volatile boolean running;

    private volatile boolean cancelled;

    /**
     * Leaves key null, so a built playlist has a null id and an empty folder.
     */
    public PlaylistExpander(final Context ctx) {
      title = ctx.getString(R.string.app_name);
    }

    public PlaylistExpander(final String id, final String title) {
      this.key = id;
      this.title = title;
    }

    public PlaylistExpander withResources(final Context ctx, final int filesRes, final int titlesRes, final int descriptionsRes, final int typesRes) {
      final Resources res = ctx.getResources();
      return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
    }

    public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
      // Clearing pending first makes isPending false from the moment expansion begins.
      pending = false;
      running = true;
      try {
        for (int i = 0; i < files.length && !cancelled; i++) {
          // A missing title falls back to the file name and a missing description to an empty
          // string. A missing type passes null to fromType.
          final String itemTitle = i < titles.length ? titles[i] : files[i];
          final String itemDescription = i < descriptions.length ? descriptions[i] : "";
          final AudioItem.Source source = AudioItem.Source.fromType(i < types.length ? types[i] : null);
          if (source == AudioItem.Source.PLAYLIST) {
            // The remote list's own title is not used; each of its entries gets its own title plus
            // this row's description.
            readM3u(files[i], itemDescription);
          }
          else {
            items.add(new AudioItem(source, files[i], itemTitle, itemDescription));
          }
        }
      }
      finally {
        // Reset in finally, so isRunning turns false even when an exception leaves the loop.
        running = false;
      }
      // Calling expand again appends to the same items instead of replacing them.
      return this;
    }

    /** Adds the entries of the M3U list at the given address as `url` tracks; an unreadable list adds none. */
    private void readM3u(final String address, final String itemDescription) {
      HttpURLConnection connection = null;
      try {
        final URL base = new URL(address);
        connection = (HttpURLConnection) base.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          return;
        }
        final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String entryTitle = null;
        for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
          line = line.trim();
          // "#EXTINF:123,Name" sets the title "Name" for the next entry line. Without a comma, the
          // next entry falls back to its own line as its title.
          if (line.startsWith("#EXTINF:")) {
            final int comma = line.indexOf(',');
            entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
          }
          else if (line.length() > 0 && !line.startsWith("#")) {
            final String uri = new URL(base, line).toString();
            items.add(new AudioItem(AudioItem.Source.URL, uri, TextUtils.isEmpty(entryTitle) ? line : entryTitle, itemDescription));
            entryTitle = null;
          }
        }
        reader.close();
      }
      catch (final IOException e) {
        // Entries read before a failure stay in items. An entry line that is not a valid URL
        // throws here and ends the rest of the list.
        e.printStackTrace();
      }
      finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }

    public Playlist build() {
      // The items are copied, so later expansion does not change a built playlist. The Playlist
      // constructor derives folder from key.
      final Playlist playlist = new Playlist(key, new ArrayList<AudioItem>(items));
      playlist.title = title;
      playlist.author = author;
      playlist.imageUrl = imageUrl;
      playlist.description = description;
      playlist.category = category;
      playlist.ownerClassName = ownerClassName;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      return playlist;
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isPending() {
      // A cancelled expander is never pending, even before expand runs.
      return pending && !cancelled;
    }

    public boolean isRunning() {
      return running;
    }
  }

  /**
   * Saves a playlist to, and reads it back from, a JSON file in the app's private files. The file
   * records when it was written, which the managers compare with their maximum age.
   */
  public static class PlaylistLoader {

    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * begin and end are synchronized and never replace CANCELLED once they see it, so a cancel
     * stops the work and keeps its state.
     */
    public volatile LoaderState state = LoaderState.PENDING;

    /** When the opened file was written, in ms since the epoch. */
    public long timestamp;

    /**
     * Set only by the one-argument constructor; save reads its items and fields.
     */
    private Playlist playlist;

    /**
     * Set by open and read by readPlaylist, so a successful open must come first.
     */
    private JSONObject json;

    public PlaylistLoader() {
    }

    public PlaylistLoader(final Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    /** Reads the file and its timestamp; a missing file throws FileNotFoundException, an unreadable one IOException. */
    public void open(final Context ctx, final String filename) throws IOException {
      // A loader cancelled before open returns without touching the file, and json stays null.
      if (!begin()) {
        return;
      }
      // openFileInput throws before the try block, so a missing file leaves the state RUNNING.
      final InputStream in = ctx.openFileInput(filename);
      try {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // Cancel is checked between 8192-byte reads. A cancelled read returns without parsing,
        // leaving json null.
        for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
          bytes.write(buffer, 0, n);
        }
        if (isCancelled()) {
          return;
        }
        json = new JSONObject(bytes.toString("UTF-8"));
        // The timestamp is required. A file without it throws JSONException, which ends in FAILED
        // and an IOException.
        timestamp = json.getLong("timestamp");
        end(LoaderState.DONE);
      }
      catch (final JSONException e) {
        end(LoaderState.FAILED);
        throw new IOException("Bad playlist file", e);
      }
      finally {
        in.close();
      }
    }

    /** The playlist of the opened file. */
    public Playlist readPlaylist(final Context ctx) throws IOException {
      if (json == null) {
        throw new IOException("No playlist file is open");
      }
      try {
        final JSONArray tracks = json.getJSONArray("items");
        final List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
          final JSONObject track = tracks.getJSONObject(i);
          // source and uri are required, and source must name a Source constant; a wrong name
          // throws IllegalArgumentException, caught below. save writes null fields as absent keys,
          // because JSONObject.put with null removes the name, so optString returns null for them.
          final AudioItem item = new AudioItem(AudioItem.Source.valueOf(track.getString("source")), track.getString("uri"),
              track.optString("title", null), track.optString("description", null));
          item.artist = track.optString("artist", null);
          item.album = track.optString("album", null);
          item.year = track.optString("year", null);
          items.add(item);
        }
        final Playlist result = new Playlist(json.optString("id", null), items);
        result.title = json.optString("title", null);
        result.author = json.optString("author", null);
        result.imageUrl = json.optString("imageUrl", null);
        result.description = json.optString("description", null);
        result.category = json.optString("category", null);
        result.ownerClassName = json.optString("ownerClassName", null);
        // Both modes are required. An unknown name throws IllegalArgumentException, which is
        // reported as a bad file.
        result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        // A stored index that no longer fits the track list becomes -1 through setCurrentIndex.
        result.setCurrentIndex(json.getInt("currentIndex"));
        return result;
      }
      catch (final JSONException | IllegalArgumentException e) {
        throw new IOException("Bad playlist file", e);
      }
    }

    /** Writes the playlist given to the constructor, stamped with the current time. */
    public void save(final Context ctx, final String filename) throws IOException {
      if (!begin()) {
        return;
      }
      // MODE_PRIVATE replaces an existing file. Because the stream is opened before the try, a
      // failure to open throws with the state left RUNNING.
      final OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
      try {
        final JSONArray tracks = new JSONArray();
        // The live item list is read, so the saved order is the current one, including any
        // shuffle.
        for (final AudioItem item : playlist.items) {
          tracks.put(new JSONObject().put("source", item.source.name()).put("uri", item.uri).put("title", item.title)
              .put("description", item.description).put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        // currentIndex is stored as it is, -1 included, and readPlaylist passes it back through
        // setCurrentIndex.
        final JSONObject file = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
            .put("title", playlist.title).put("author", playlist.author).put("imageUrl", playlist.imageUrl)
            .put("description", playlist.description).put("category", playlist.category)
            .put("ownerClassName", playlist.ownerClassName).put("repeatMode", playlist.repeatMode.name())
            .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex).put("items", tracks);
        out.write(file.toString().getBytes("UTF-8"));
        end(LoaderState.DONE);
      }
      catch (final JSONException e) {
        end(LoaderState.FAILED);
        throw new IOException("Playlist not written", e);
      }
      finally {
        out.close();
      }
    }

    /**
     * Refuses only a cancelled loader, so a DONE or FAILED loader can run again.
     */
    private synchronized boolean begin() {
      if (state == LoaderState.CANCELLED) {
        return false;
      }
      state = LoaderState.RUNNING;
      return true;
    }

    /**
     * Never leaves CANCELLED, so a cancel that lands during the work overrides its outcome.
     */
    private synchronized void end(final LoaderState endState) {
      if (state != LoaderState.CANCELLED) {
        state = endState;
      }
    }
  }
}

/*
 * Checks how Playlist is built from a screen's resource arrays, how it round-trips through its
 * saved JSON file, and how it moves between tracks under the repeat and shuffle modes, using the
 * Robolectric application as Context. fromArrays is package-visible so other tests can build the
 * same playlist; letters builds a small asset-only playlist in which each URI is also its title
 * and description. The first test keeps a MediaServer up only while the playlist is built, so the
 * same arrays can be compared with and without the remote list.
 */
package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * The key is set before withResources. The tests read the folder "Audio467745" back from this
   * key, just as letters' key "test/letters" gives the folder "test".
   */
  static Playlist.PlaylistExpander fromArrays(final Context context) {
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.key = "Audio467745/playlist_test";
    // The four arrays are parallel: index i of the files, titles, descriptions and types arrays
    // together describe one entry.
    return expander.withResources(context, R.array.Audio467745_track_files, R.array.Audio467745_track_titles,
        R.array.Audio467745_track_descriptions, R.array.Audio467745_track_types);
  }

  /**
   * The same array is passed as files, titles and descriptions, so each item's uri equals its
   * title, and every type is "asset".
   */
  private static Playlist letters(final String... uris) {
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/letters", "Letters");
    final String[] types = new String[uris.length];
    Arrays.fill(types, "asset");
    return expander.expand(uris, uris, uris, types).build();
  }

  @Test
  public void screenArraysBuildThePlaylistAndExpandItsM3uEntry() throws Exception {
    // The screen's arrays must hold an entry the expander can expand, or the counts below would
    // prove nothing about the remote list.
    assertTrue(Playlist.isExpandable(context, R.array.Audio467745_track_types, R.array.Audio467745_track_files));
    // The server runs only for this build and is stopped in finally, so the second build further
    // down finds nothing listening.
    final MediaServer server = MediaServer.start(MediaServer.PORT);
    final Playlist playlist;
    try {
      playlist = fromArrays(context).build();
    }
    finally {
      server.stop();
    }
    assertEquals("Audio467745", playlist.folder);
    // The arrays give three plain entries, and the remote list adds its two listed tracks after
    // them, so the count is 5. Without the server the list entry yields nothing and the count is
    // 3.
    assertEquals(5, playlist.size());
    assertEquals(AudioItem.Source.ASSET, playlist.getItem(0).source);
    assertEquals("tone.wav", playlist.getUri(0));
    assertTrue(playlist.getItem(1).isCacheable());
    assertTrue(playlist.getItem(2).source.isLive());
    // The expanded entries come after the three plain ones and point at the local server.
    assertEquals("http://localhost:8089/audio/listed1.wav", playlist.getUri(3));
    assertEquals("Listed track two", playlist.getItem(4).title);
    assertTrue(playlist.getItem(4).isCacheable());

    // Without a reachable server the remote list adds nothing.
    assertEquals(3, fromArrays(context).build().size());
  }

  @Test
  public void savedPlaylistReadsBackEqualWithItsWriteTime() throws Exception {
    final Playlist saved = letters("a", "b", "c");
    // A non-default repeat mode and index are set so that the read-back comparison covers them
    // too.
    saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    saved.setCurrentIndex(1);
    // The save is bracketed by two clock readings, so the stored timestamp must fall between them.
    final long before = System.currentTimeMillis();
    new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");
    final long after = System.currentTimeMillis();

    // This loader is created without a playlist; open must come before hasFailed, timestamp or
    // readPlaylist are used.
    final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.open(context, "test_playlist.json");
    assertFalse(loader.hasFailed());
    assertTrue(loader.timestamp >= before && loader.timestamp <= after);
    final Playlist read = loader.readPlaylist(context);
    assertTrue(read.isEqualTo(saved));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
    // The folder is taken from the key "test/letters".
    assertEquals("test", read.folder);

    context.deleteFile("test_playlist.json");
    try {
      new Playlist.PlaylistLoader().open(context, "test_playlist.json");
      // This AssertionError is not a FileNotFoundException, so it escapes the catch below and
      // fails the test when open does not throw.
      throw new AssertionError("a missing file must throw");
    }
    catch (final java.io.FileNotFoundException expected) {
      // the managers report NOT_FOUND
    }
  }

  @Test
  public void advanceAndPreviousFollowRepeatAndShuffle() {
    final Playlist playlist = letters("a", "b", "c");
    playlist.setCurrentIndex(2);
    // With no repeat mode, the end of the last track does not wrap: advance returns false and the
    // index stays at 2.
    assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(2, playlist.getCurrentIndex());
    playlist.setCurrentIndex(0);
    // At index 0, previous without repeat stays at 0.
    playlist.previous();
    assertEquals(0, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK replays the same track when it ends, so the index stays 0.
    assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(0, playlist.getCurrentIndex());
    // A manual skip still moves on under ONE_TRACK, from 0 to 1.
    assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(1, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.setCurrentIndex(2);
    // ALL_TRACKS wraps at both ends: from 2 forward to 0, and from 0 back to 2.
    assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(0, playlist.getCurrentIndex());
    playlist.previous();
    assertEquals(2, playlist.getCurrentIndex());

    final Playlist big = letters("a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
    big.setCurrentIndex(4);
    // The playlist named before is built separately in the original order, so it serves as the
    // reference after big is shuffled.
    final Playlist before = letters("a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
    big.shuffle();
    // The current item stays on "e", the item at index 4 before the shuffle.
    assertEquals("e", big.getCurrentItem().uri);
    // matches holds because both hold the same items; sameAs fails because the order has changed.
    assertTrue(big.matches(before));
    assertFalse(big.sameAs(before));
    final List<String> uris = new ArrayList<String>();
    for (int i = 0; i < big.size(); i++) {
      uris.add(big.getUri(i));
      assertNotEquals(-1, before.indexOfUri(big.getUri(i)));
    }
    // Ten distinct URIs, each found in the original, means the shuffle neither lost nor duplicated
    // a track.
    assertEquals(10, new java.util.HashSet<String>(uris).size());
  }
}

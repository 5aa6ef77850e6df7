package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio467745TrackInfoTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private ScreenHarness<Audio467745> screen;

  @Before
  public void open() throws Exception {
    app.deleteFile("Audio467745_playlist.json");
    screen = new ScreenHarness<Audio467745>(Audio467745.class, null);
  }

  @After
  public void close() throws Exception {
    screen.close();
  }

  /** Tags the host's retriever would read from the file. */
  static void tag(final DataSource file, final String title, final String artist, final String album, final String year) {
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
  }

  /** The track-info dialog, once the lookup has shown it. */
  static Dialog infoDialog() throws Exception {
    HostServices.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    final Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
    return dialog;
  }

  static String shown(final Dialog dialog, final int id) {
    final TextView view = (TextView) dialog.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  /** Replaces the screen's list by a saved one and opens the screen again, which loads it. */
  private void openSaved(final String source, final String uri, final String title) throws Exception {
    screen.controller.pause().stop().destroy();
    screen.run();
    final Playlist saved = new Playlist.PlaylistExpander("Audio467745/playlist_895959_532887_467745", "Saved")
        .expand(new String[] {uri}, new String[] {title}, new String[] {"Saved " + title}, new String[] {source}).build();
    new Playlist.PlaylistLoader(saved).save(app, "Audio467745_playlist.json");
    screen.open(Audio467745.class, null);
  }

  @Test
  public void streamShowsItsStatusLinesAndSongTitle() throws Exception {
    screen.pick(2, 6);
    final Dialog dialog = infoDialog();
    assertEquals("Live radio\n\nStand-in Artist - Live Song", shown(dialog, R.id.title_text));
    assertEquals("Online\nListeners: 3 (7 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps",
        shown(dialog, R.id.shoutcast_text));
    assertEquals("A live stream", shown(dialog, R.id.description_text));
  }

  @Test
  public void badStatusPageShowsNoStatusLinesAndIsNotFetchedAgain() throws Exception {
    openSaved("stream", "http://localhost:8089/bad/stream", "Quiet radio");
    screen.pick(0, 6);
    assertNull(shown(infoDialog(), R.id.shoutcast_text));
    assertEquals(1, screen.server.statusPagesServed.get());
    infoDialog().dismiss();
    screen.run();

    screen.pick(0, 6);
    assertEquals("Quiet radio", shown(infoDialog(), R.id.title_text));
    assertEquals(1, screen.server.statusPagesServed.get());
  }

  @Test
  public void assetAndRemoteFileShowTheirTags() throws Exception {
    final long offset = app.getAssets().openFd("Audio467745/tone.wav").getStartOffset();
    DataSource.setFileDescriptorTransform((fd, start) -> start == offset ? "asset:tone.wav" : "fd:" + start);
    tag(DataSource.toDataSource("asset:tone.wav"), "Tone", "Tone Maker", "Test Tones", "2020");
    tag(DataSource.toDataSource("http://localhost:8089/audio/track1.wav"), "One", "Remote Artist", "Remote Album", "1999");

    screen.pick(0, 6);
    Dialog dialog = infoDialog();
    assertEquals("Tone Maker", shown(dialog, R.id.artist_text));
    assertEquals("Test Tones", shown(dialog, R.id.album_text));
    assertEquals("2020", shown(dialog, R.id.year_text));
    assertEquals("A short tone", shown(dialog, R.id.description_text));
    // A new screen, as the host prepares a dialog again each time it is shown.
    screen.reopen(Audio467745.class, null);
    screen.pick(1, 6);
    dialog = infoDialog();
    assertEquals("First track", shown(dialog, R.id.title_text));
    assertEquals("Remote Artist", shown(dialog, R.id.artist_text));
    assertEquals("Remote Album", shown(dialog, R.id.album_text));
    assertEquals("1999", shown(dialog, R.id.year_text));
    assertEquals("A remote file", shown(dialog, R.id.description_text));
  }

  @Test
  public void missingAssetShowsTitleAndDescriptionOnly() throws Exception {
    openSaved("asset", "missing.wav", "Lost tone");
    screen.pick(0, 6);
    final Dialog dialog = infoDialog();
    assertEquals("Lost tone", shown(dialog, R.id.title_text));
    assertEquals("Saved Lost tone", shown(dialog, R.id.description_text));
    assertNull(shown(dialog, R.id.artist_text));
    assertNull(shown(dialog, R.id.shoutcast_text));
  }

  @Test
  public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
    openSaved("stream", "http://localhost:8089/slow/stream", "Slow radio");
    screen.pick(0, 6);
    final Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    progress.cancel();
    HostServices.await(() -> screen.server.statusPagesServed.get() > 0);
    Thread.sleep(1500);
    screen.run();
    assertFalse(progress.isShowing());
    assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
  }
}

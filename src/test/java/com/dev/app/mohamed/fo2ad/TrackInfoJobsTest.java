/*
 * Checks the row menu's track info, which is group 6, on every screen. The lookup ends by showing
 * an AlertDialog, so infoDialog waits through HostServices.await until one is showing before its
 * fields are read; shown() returns null for hidden fields. Tags for the asset and remote-file rows
 * come from ShadowMediaMetadataRetriever, and the stream's status lines come from the local
 * server's status page.
 */
package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The row menu's track info on every playlist screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoJobsTest extends ScreenCase {


  public TrackInfoJobsTest(final Class<?> type) {
    super(type);
  }

  /** The track-info dialog, once the lookup has shown it. */
  static Dialog infoDialog() throws Exception {
    // The wait covers the lookup finishing; the assertion after it fails clearly if no such dialog
    // ever showed.
    HostServices.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    final Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
    return dialog;
  }

  static String shown(final Dialog dialog, final int id) {
    final TextView view = (TextView) dialog.findViewById(id);
    // null means the dialog hides that field.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  private String title(final int row) {
    return Screens.array(type, "titles")[row];
  }

  private String description(final int row) {
    return Screens.array(type, "descriptions")[row];
  }

  private static void tag(final DataSource file, final String artist, final String album, final String year) {
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
  }

  @Test
  public void streamShowsItsStatusLinesAndSongTitle() throws Exception {
    screen.pick(Screens.STREAM, 6);
    final Dialog dialog = infoDialog();
    // The stream's title is followed by a blank line and the song line from the server.
    assertEquals(title(Screens.STREAM) + "\n\nStand-in Artist - Live Song", shown(dialog, R.id.title_text));
    assertEquals("Online\nListeners: 3 (7 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps",
        shown(dialog, R.id.shoutcast_text));
    assertEquals(description(Screens.STREAM), shown(dialog, R.id.description_text));
  }

  @Test
  public void unreachableStatusPageShowsNoStatusLinesAndIsNotFetchedAgain() throws Exception {
    // With the server stopped, the status lookup fails and its field stays hidden.
    screen.server.stop();
    screen.pick(Screens.STREAM, 6);
    assertNull(shown(infoDialog(), R.id.shoutcast_text));
    infoDialog().dismiss();

    final MediaServer server = MediaServer.start(MediaServer.PORT);
    try {
      screen.pick(Screens.STREAM, 6);
      infoDialog();
      // A new server on the same port serves no status page, so the failed lookup is not repeated
      // for this stream.
      assertEquals(0, server.statusPagesServed.get());
    }
    finally {
      server.stop();
    }
  }

  @Test
  public void assetAndRemoteFileShowTheirTags() throws Exception {
    // The asset is opened by file descriptor, so it is told apart by its start offset. The
    // transform maps that offset to the key its tags are stored under.
    final long offset = app.getAssets().openFd(type.getSimpleName() + "/tone.wav").getStartOffset();
    DataSource.setFileDescriptorTransform((fd, start) -> start == offset ? "asset:tone.wav" : "fd:" + start);
    tag(DataSource.toDataSource("asset:tone.wav"), "Tone Maker", "Test Tones", "2020");
    tag(DataSource.toDataSource(Screens.array(type, "files")[Screens.URL]), "Remote Artist", "Remote Album", "1999");

    screen.pick(Screens.ASSET, 6);
    Dialog dialog = infoDialog();
    assertEquals(title(Screens.ASSET), shown(dialog, R.id.title_text));
    assertEquals("Tone Maker", shown(dialog, R.id.artist_text));
    assertEquals("Test Tones", shown(dialog, R.id.album_text));
    assertEquals("2020", shown(dialog, R.id.year_text));
    assertEquals(description(Screens.ASSET), shown(dialog, R.id.description_text));

    // A new screen, as the host prepares a dialog again each time it is shown.
    screen.reopen(type, null);
    screen.pick(Screens.URL, 6);
    dialog = infoDialog();
    assertEquals(title(Screens.URL), shown(dialog, R.id.title_text));
    assertEquals("Remote Artist", shown(dialog, R.id.artist_text));
    assertEquals("Remote Album", shown(dialog, R.id.album_text));
    assertEquals("1999", shown(dialog, R.id.year_text));
    assertEquals(description(Screens.URL), shown(dialog, R.id.description_text));
  }

  @Test
  public void turningTheScreenWhileAnAssetIsReadStillShowsItsInfo() throws Exception {
    // select does not call run, so the lookup is still in progress when the activity is recreated.
    screen.select(Screens.ASSET, 6);
    // recreate returns a new activity, which is stored so the harness works on it.
    screen.activity = screen.controller.recreate().get();
    // Android shows the saved progress dialog again at once, while a saved list is still on its
    // way back from the manager (Robolectric leaves managed dialogs out of the saved state).
    screen.activity.showDialog(3);
    screen.run();
    final Dialog dialog = infoDialog();
    assertEquals(title(Screens.ASSET), shown(dialog, R.id.title_text));
    assertEquals(description(Screens.ASSET), shown(dialog, R.id.description_text));
  }

  @Test
  public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
    // A slow server keeps the progress dialog up long enough to cancel it.
    screen.server.slow = true;
    screen.pick(Screens.STREAM, 6);
    final Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    progress.cancel();
    // The test waits until the page was requested and past the slow reply, then runs the queue; no
    // info dialog may follow the cancel.
    HostServices.await(() -> screen.server.statusPagesServed.get() > 0);
    Thread.sleep(1500);
    screen.run();
    assertFalse(progress.isShowing());
    assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
  }
}

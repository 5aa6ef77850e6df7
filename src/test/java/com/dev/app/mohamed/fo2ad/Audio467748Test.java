/*
 * Robolectric tests that open the Audio467748 screen through a shared harness and drive it like a
 * user: tapping rows, picking context-menu groups, pressing refresh and reopening. Each test
 * stores the harness in a field so that the @After method can close it; every test must assign it,
 * or close fails on null. Expected rows and file names come from the Screens helpers rather than
 * literals.
 */
package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The screen written for Audio467748's manager and helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio467748Test {

  private final Application app = RuntimeEnvironment.getApplication();

  private ScreenHarness<Audio467748> screen;

  @After
  public void close() throws Exception {
    screen.close();
  }

  @Test
  public void opensWithoutASavedListThenFromItsSavedFile() throws Exception {
    screen = Screens.open(Audio467748.class);
    assertEquals("Travel songs", screen.activity.getTitle().toString());
    assertEquals(Screens.rows(Audio467748.class), screen.rowTitles());
    // The first open writes the playlist file into app storage, which the reopen below reads.
    assertTrue(app.getFileStreamPath("Audio467748_playlist.json").exists());

    // With the server stopped, the rows after reopening can only come from that saved file.
    screen.server.stop();
    screen.reopen(Audio467748.class, null);
    assertEquals(Screens.rows(Audio467748.class), screen.rowTitles());
  }

  @Test
  public void playsARowAndRefreshesAndShowsTrackInfo() throws Exception {
    screen = Screens.open(Audio467748.class);
    screen.row(Screens.URL).performClick();
    screen.run();
    assertTrue(screen.media.playing(Screens.array(Audio467748.class, "files")[Screens.URL]));
    assertEquals("Track 48", screen.text(R.id.track_title));
    ScreenJobsTest.assertNotificationOpens(screen.player, Audio467748.class);

    final MenuItem refresh = screen.toolbarItem(R.id.refresh);
    screen.activity.onOptionsItemSelected(refresh);
    // The refresh item's action view stays expanded while the reload is pending and collapses once
    // the queued work has run.
    assertTrue(refresh.isActionViewExpanded());
    screen.run();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(Screens.rows(Audio467748.class), screen.rowTitles());

    // The stream row's menu holds only group 6, which opens the track info dialog below.
    assertEquals(java.util.Arrays.asList(6), screen.menuGroups(Screens.STREAM));
    screen.pick(Screens.STREAM, 6);
    Dialog dialog = TrackInfoJobsTest.infoDialog();
    assertEquals("Radio 48\n\nStand-in Artist - Live Song", TrackInfoJobsTest.shown(dialog, R.id.title_text));
    // The stream dialog shows the status page's counts, 3 current and 7 unique listeners; only the
    // start of the text is checked.
    assertTrue(TrackInfoJobsTest.shown(dialog, R.id.shoutcast_text).startsWith("Online\nListeners: 3 (7 unique)"));

    screen.reopen(Audio467748.class, null);
    // An asset row's info shows its title and description rather than stream statistics.
    screen.pick(Screens.ASSET, 6);
    dialog = TrackInfoJobsTest.infoDialog();
    assertEquals("Tone 48", TrackInfoJobsTest.shown(dialog, R.id.title_text));
    assertEquals("A short tone", TrackInfoJobsTest.shown(dialog, R.id.description_text));
  }

  @Test
  public void aFailedTrackShowsThePlayersErrorInABarWithoutDeadControls() throws Exception {
    // The media player is made to fail the URL track's source before the screen opens, so the
    // first play of that row fails.
    ShadowMediaPlayer.addException(DataSource.toDataSource(Screens.array(Audio467748.class, "files")[Screens.URL]),
        new IOException("404"));
    screen = Screens.open(Audio467748.class);
    // Before anything plays, the shuffle and repeat indicators, the seek bar and both times are
    // hidden.
    for (final int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
      assertEquals(View.GONE, screen.activity.findViewById(id).getVisibility());
    }
    screen.row(Screens.URL).performClick();
    screen.run();
    // The failure shows in the title field as Unable to play followed by the track's title.
    assertEquals("Unable to play Track 48", screen.text(R.id.track_title));
  }
}

/*
 * For each screen from Screens.expandable, saves a one-track playlist to the screen's file, naming
 * an asset the app lacks. The test then opens the screen, which loads that file, and opens the
 * track info dialog from the first row's menu. The dialog shows the saved title and description,
 * while the artist and stream text views show nothing.
 */
package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;

import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Track info for an asset the app does not have. Only a screen that loads its list from its saved
 * file can hold such a track (the sample data of every screen has its asset).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingAssetTest {

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Screens.expandable();
  }

  private final Class<Activity> type;

  private ScreenHarness<Activity> screen;

  @SuppressWarnings("unchecked")
  public MissingAssetTest(final Class<?> type) {
    // The runner passes a Class<?>, which is cast once here so the harness can be typed on
    // Activity.
    this.type = (Class<Activity>) type;
  }

  @After
  public void close() throws Exception {
    screen.close();
  }

  @Test
  public void missingAssetShowsTitleAndDescriptionOnly() throws Exception {
    final String id = type.getSimpleName();
    // The id is built from the screen's simple class name, so each parameter run writes a list of
    // its own.
    final Playlist saved = new Playlist.PlaylistExpander(id + "/playlist_895959_532887_" + id.substring(5), "Saved")
        .expand(new String[] {"missing.wav"}, new String[] {"Lost tone"}, new String[] {"Not in the app"}, new String[] {"asset"}).build();
    new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), Screens.file(type));
    screen = new ScreenHarness<Activity>(type, null);
    // Picking entry 6 on the first row is what opens the dialog read below.
    screen.pick(0, 6);
    final Dialog dialog = TrackInfoJobsTest.infoDialog();
    assertEquals("Lost tone", TrackInfoJobsTest.shown(dialog, R.id.title_text));
    assertEquals("Not in the app", TrackInfoJobsTest.shown(dialog, R.id.description_text));
    assertNull(TrackInfoJobsTest.shown(dialog, R.id.artist_text));
    assertNull(TrackInfoJobsTest.shown(dialog, R.id.shoutcast_text));
  }
}

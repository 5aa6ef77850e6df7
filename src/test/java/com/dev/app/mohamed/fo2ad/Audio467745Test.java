package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio467745Test {

  static final String[] TRACKS = {"Welcome tone", "First track", "Live radio", "Listed track one", "Listed track two"};

  private ScreenHarness<Audio467745> screen;

  @Before
  public void open() throws Exception {
    RuntimeEnvironment.getApplication().deleteFile("Audio467745_playlist.json");
    screen = new ScreenHarness<Audio467745>(Audio467745.class, null);
  }

  @After
  public void close() throws Exception {
    screen.close();
  }

  @Test
  public void opensWithTitlePlayerBarAndExpandedTracks() throws Exception {
    assertEquals("Morning mix", screen.activity.getSupportActionBar().getTitle().toString());
    assertEquals("No track", screen.text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    assertEquals(Arrays.asList(TRACKS), screen.rowTitles());
    assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Audio467745_playlist.json").exists());

    // A second open loads the saved file instead of expanding again.
    screen.server.stop();
    screen.reopen(Audio467745.class);
    assertEquals(Arrays.asList(TRACKS), screen.rowTitles());
  }

  @Test
  public void tappingARowPlaysIt() throws Exception {
    screen.row(1).performClick();
    screen.run();
    assertTrue(screen.media.playing("http://localhost:8089/audio/track1.wav"));
    assertEquals("First track", screen.text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
    assertEquals("0:05", screen.text(R.id.time_total));
  }
}

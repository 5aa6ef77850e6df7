package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
    screen.reopen(Audio467745.class, null);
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

  @Test
  public void playerBarPlaysPausesSkipsSeeksAndStops() throws Exception {
    screen.click(R.id.play);
    assertTrue(screen.player.isPlaying());
    assertEquals("Welcome tone", screen.text(R.id.track_title));
    screen.click(R.id.pause);
    assertTrue(screen.player.isPaused());
    assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    screen.click(R.id.next);
    assertTrue(screen.media.playing("http://localhost:8089/audio/track1.wav"));
    screen.click(R.id.next);
    screen.click(R.id.prev);
    assertTrue(screen.media.playing("http://localhost:8089/audio/track1.wav"));

    final SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    screen.run();
    assertTrue(screen.player.getPosition() >= 2000);
    assertEquals("0:02", screen.text(R.id.time_current));

    assertTrue(screen.option(R.id.stop));
    assertTrue(screen.player.isStopped());
    assertEquals("", screen.text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatFromIndicatorsAndSubmenus() throws Exception {
    final SharedPreferences modes = screen.activity.getSharedPreferences("com.dev.app.mohamed.fo2ad.AudioActivity", 0);
    screen.click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player.getShuffleMode());

    screen.click(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp,
        shadowOf(((ImageView) screen.activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());

    screen.option(R.id.repeat_mode_all);
    assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
    screen.option(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.player.getShuffleMode());
  }

  @Test
  public void sharesARowAndWhatIsPlaying() throws Exception {
    screen.pick(1, 4);
    assertEquals("Listening to First track http://localhost:8089/audio/track1.wav", shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    screen.row(2).performClick();
    screen.run();
    screen.option(R.id.share);
    final Intent share = shadowOf(screen.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Live radio http://localhost:8089/stream", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsTheListAgainWithTheSpinner() throws Exception {
    final MenuItem refresh = screen.toolbarItem(R.id.refresh);
    screen.activity.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    screen.run();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(Arrays.asList(TRACKS), screen.rowTitles());
  }

  @Test
  public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
    screen.reopen(Audio467745.class, new Intent(RuntimeEnvironment.getApplication(), Audio467745.class).putExtra("AutoPlayTrack", 1));
    assertTrue(screen.media.playing("http://localhost:8089/audio/track1.wav"));
  }
}

/*
 * Runs the screen's playing jobs on every screen: opening, tapping a row, the player bar, shuffle
 * and repeat, sharing, refreshing, and the AutoPlayTrack extra. Expected titles and URIs come from
 * the screen's own resource arrays through Screens, where rows 0, 1 and 2 are an asset, a remote
 * file and a live stream. The checks go through PlayerStandIn for what is playing and through
 * Robolectric shadows for started intents, toasts, drawables and the player's foreground
 * notification.
 */
package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The playing jobs of every playlist screen, each run from the screen as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenCase {


  public ScreenJobsTest(final Class<?> type) {
    super(type);
  }

  /**
   * Array index equals row index only up to the first "playlist" entry, because that entry becomes
   * two rows. The rows used here are 0 to 2.
   */
  private String uri(final int row) {
    return Screens.array(type, "files")[row];
  }

  private String title(final int row) {
    return Screens.array(type, "titles")[row];
  }

  @Test
  public void opensWithTitlePlayerBarAndTracks() throws Exception {
    // Each screen's title resource is named after its class, as in Audio467745_activity_title.
    final int titleRes = screen.activity.getResources().getIdentifier(type.getSimpleName() + "_activity_title", "string",
        screen.activity.getPackageName());
    assertEquals(screen.activity.getString(titleRes), screen.activity.getTitle().toString());
    assertEquals("No track", screen.text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    assertEquals(Screens.rows(type), screen.rowTitles());
    // The saved file exists exactly when the arrays hold a "playlist" entry.
    assertEquals(Screens.isExpandable(type), RuntimeEnvironment.getApplication().getFileStreamPath(Screens.file(type)).exists());

    // A second open shows the same tracks without the remote list: from the saved file or the arrays.
    screen.server.stop();
    screen.reopen(type, null);
    assertEquals(Screens.rows(type), screen.rowTitles());
    // A track played from that list still brings this screen back from the notification.
    screen.row(Screens.ASSET).performClick();
    screen.run();
    assertNotificationOpens(screen.player, type);
  }

  @Test
  public void tappingARowPlaysIt() throws Exception {
    screen.row(Screens.URL).performClick();
    screen.run();
    assertTrue(screen.media.playing(uri(Screens.URL)));
    assertEquals(title(Screens.URL), screen.text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
    assertEquals("0:05", screen.text(R.id.time_total));
    assertNotificationOpens(screen.player, type);
  }

  /** The player's notification opens the given screen, marked as opened from the notification. */
  static void assertNotificationOpens(final AudioService player, final Class<?> screen) {
    // The notification's content intent is the one a tap on it would fire.
    final PendingIntent tap = shadowOf(player).getLastForegroundNotification().contentIntent;
    assertNotNull("no content intent", tap);
    final Intent open = shadowOf(tap).getSavedIntent();
    assertEquals(screen.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void playerBarPlaysPausesSkipsSeeksAndStops() throws Exception {
    // Play with nothing chosen starts row 0, the asset.
    screen.click(R.id.play);
    assertTrue(screen.player.isPlaying());
    assertEquals(title(Screens.ASSET), screen.text(R.id.track_title));
    screen.click(R.id.pause);
    assertTrue(screen.player.isPaused());
    assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    // While paused the elapsed time blinks.
    final View time = screen.activity.findViewById(R.id.time_current);
    // Two looper waits of 600 ms and 500 ms must see different visibility, which proves the paused
    // time toggles.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    final int shown = time.getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(shown != time.getVisibility());
    // From the asset, next goes to the remote file; next and then prev come back to it.
    screen.click(R.id.next);
    assertTrue(screen.media.playing(uri(Screens.URL)));
    screen.click(R.id.next);
    screen.click(R.id.prev);
    assertTrue(screen.media.playing(uri(Screens.URL)));

    final SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser set to true, as a drag to 2000 ms would.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    screen.run();
    assertTrue(screen.player.getPosition() >= 2000);
    assertEquals("0:02", screen.text(R.id.time_current));

    assertTrue(screen.option(R.id.stop));
    assertTrue(screen.player.isStopped());
  }

  /** Whether each row's Share names the title given for that row. */
  private boolean sharesName(final List<String> titles) throws Exception {
    // Group 4 is the row menu's Share. Each pick starts one activity, which getNextStartedActivity
    // takes off the queue; the loop stops at the first row that mismatches.
    for (int row = 0; row < titles.size(); row++) {
      screen.pick(row, 4);
      if (!shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
          .startsWith("Listening to " + titles.get(row))) {
        return false;
      }
    }
    return true;
  }

  @Test
  public void shuffleAndRepeatFromIndicatorsAndSubmenus() throws Exception {
    // The shuffle and repeat modes are stored under these keys in this preferences file.
    final SharedPreferences modes = screen.activity.getSharedPreferences("com.dev.app.mohamed.fo2ad.AudioActivity", 0);
    screen.click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player.getShuffleMode());
    // Shuffled again while the order stays; the rows show the new order at once, so each row's
    // menu acts on the track that the row shows.
    for (int again = 0; again < 20 && sharesName(Screens.rows(type)); again++) {
      screen.option(R.id.shuffle_mode_on);
    }
    assertTrue(screen.rowTitles().toString(), sharesName(screen.rowTitles()));

    screen.click(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    // The repeat indicator must now draw the repeat-one icon.
    assertEquals(R.drawable.ic_repeat_one_black_24dp,
        shadowOf(((ImageView) screen.activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());

    // The options submenus set the same modes and store them in the same preferences.
    screen.option(R.id.repeat_mode_all);
    assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
    screen.option(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.player.getShuffleMode());
  }

  @Test
  public void sharesARowAndWhatIsPlaying() throws Exception {
    // Sharing from a row's menu names that row's track.
    screen.pick(Screens.URL, 4);
    String text = shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text, text.startsWith("Listening to " + title(Screens.URL)));

    screen.row(Screens.STREAM).performClick();
    screen.run();
    // Sharing from the toolbar names the playing stream and ends with its URI.
    screen.option(R.id.share);
    final Intent share = shadowOf(screen.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    text = share.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text, text.startsWith("Listening to " + title(Screens.STREAM)) && text.endsWith(uri(Screens.STREAM)));
  }

  @Test
  public void refreshExpandsTheListAgainWithTheSpinner() throws Exception {
    final MenuItem refresh = screen.toolbarItem(R.id.refresh);
    // Only screens with a remote list offer refresh.
    if (!Screens.isExpandable(type)) {
      assertNull(refresh);
      return;
    }
    screen.activity.onOptionsItemSelected(refresh);
    // The action view stays expanded while the list is fetched again, and collapses once run has
    // delivered the result.
    assertTrue(refresh.isActionViewExpanded());
    screen.run();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(Screens.rows(type), screen.rowTitles());
  }

  @Test
  public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
    // The extra carries a row index, and the reopened screen plays that row at once.
    screen.reopen(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("AutoPlayTrack", Screens.URL));
    assertTrue(screen.media.playing(uri(Screens.URL)));
  }
}

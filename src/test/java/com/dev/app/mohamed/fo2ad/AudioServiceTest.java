/*
 * Drives AudioService directly in Robolectric: commands go to onStartCommand and the main looper
 * is then idled. PlayerStandIn makes every source play for TRACK_MILLIS and records the state and
 * now-playing broadcasts. The tests cover play, pause and stop, track order under repeat and
 * shuffle, and a play request for a playlist the service lacks. In that last case the request
 * fires the load intent first and plays once the manager has loaded the list.
 */
package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Both broadcasts are kept in arrival order, so the state sequence of a single play can be
   * compared as a list.
   */
  private final PlayerStandIn media = new PlayerStandIn().listen(AudioService.BROADCAST_STATE_CHANGED,
      AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);

  /**
   * JUnit makes a new test instance per test, so every test starts with a freshly created service.
   */
  private final AudioService service = Robolectric.buildService(AudioService.class).create().get();

  /**
   * Each name becomes a track on the local server, used as both title and description, with type
   * "url"; for example names a and b give .../audio/a.wav and .../audio/b.wav.
   */
  static Playlist remote(final String id, final String... names) {
    final String[] uris = new String[names.length];
    final String[] types = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      uris[i] = "http://localhost:8089/audio/" + names[i] + ".wav";
      types[i] = "url";
    }
    return new Playlist.PlaylistExpander(id, "Remote").expand(uris, names, names, types).build();
  }

  private void send(final String action, final int index) {
    final Intent intent = new Intent(action, null, app, AudioService.class);
    // A negative index leaves the extra out, so the service acts on its current track, as in pause
    // or resume.
    if (index >= 0) {
      intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }
    service.onStartCommand(intent, 0, 1);
    // Idling runs the posted player callbacks and broadcasts before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String uri(final String name) {
    return "http://localhost:8089/audio/" + name + ".wav";
  }

  @Test
  public void playPauseResumeStop() {
    service.setPlaylist(remote("test/one", "a", "b"));
    send(AudioService.ACTION_PLAY, 1);
    assertTrue(media.playing(uri("b")));
    assertTrue(service.isPlaying());
    // One play yields exactly two state broadcasts, Preparing and then Playing, once the shadow
    // player has prepared.
    assertEquals(Arrays.asList("Preparing", "Playing"), media.extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
    assertEquals(Arrays.asList("b"), media.extras(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
    // The duration comes from the media info provider in PlayerStandIn, which reports TRACK_MILLIS
    // for every source.
    assertEquals(PlayerStandIn.TRACK_MILLIS, service.getDuration());

    send(AudioService.ACTION_PAUSE, -1);
    assertTrue(service.isPaused());
    send(AudioService.ACTION_PLAY, -1);
    assertTrue(media.playing(uri("b")));
    send(AudioService.ACTION_STOP, -1);
    assertTrue(service.isStopped());
    assertEquals(-1, service.getPosition());
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playbackState);
  }

  @Test
  public void nextPrevAndTrackEndFollowRepeatAndShuffle() {
    final Playlist playlist = remote("test/three", "a", "b", "c");
    service.setPlaylist(playlist);
    send(AudioService.ACTION_PLAY, 0);
    send(AudioService.ACTION_NEXT, -1);
    assertTrue(media.playing(uri("b")));
    send(AudioService.ACTION_PREV, -1);
    assertTrue(media.playing(uri("a")));

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    // Idling 100 ms past the track length lets the shadow player complete; with ONE_TRACK the same
    // track a starts again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerStandIn.TRACK_MILLIS + 100));
    assertTrue(media.playing(uri("a")));

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // Index 2 is the last track, so with repeat OFF its end leaves the service stopped.
    send(AudioService.ACTION_PLAY, 2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerStandIn.TRACK_MILLIS + 100));
    assertTrue(service.isStopped());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // With ALL_TRACKS the end of the last track wraps, and the current index is 0 here even with
    // shuffle on.
    send(AudioService.ACTION_PLAY, 2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerStandIn.TRACK_MILLIS + 100));
    assertTrue(service.isPlaying());
    assertEquals(0, playlist.getCurrentIndex());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
  }

  @Test
  public void playForAnAbsentPlaylistLoadsItThenPlays() throws Exception {
    final Playlist saved = remote("Audio467745/playlist_test", "a", "b");
    // The id saved here is the one the play request names, which lets the service take this list
    // once it is loaded.
    new Playlist.PlaylistLoader(saved).save(app, "Audio467745_playlist.json");
    final Intent load = Audio467745_PlaylistManager.createLoadIntent(app, "Audio467745_playlist.json");
    final Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
        .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
        .putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
        .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
    // The service does not hold this playlist, so it does not play yet and fires the load
    // PendingIntent instead.
    service.onStartCommand(play, 0, 1);
    assertFalse(service.isPlaying());

    // The fired load is taken from the started queue and run by hand, since no host delivers it.
    final Intent fired = shadowOf(app).getNextStartedService();
    assertNotNull(fired);
    assertEquals(Audio467745_PlaylistManager.ACTION_LOAD, fired.getAction());
    Robolectric.buildIntentService(Audio467745_PlaylistManager.class, fired).create().handleIntent();
    // Idling delivers the manager's result to the service, which then plays index 1, track b.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(media.playing(uri("b")));
    assertEquals(saved.id, service.getPlaylist().id);
  }
}

/*
 * Runs the same playlist manager tests against the three manager classes listed in the parameters,
 * each with action and broadcast names built from its screen id. Each intent goes to a new intent
 * service instance, and a CANCEL intent is delivered to the next instance before it handles its
 * own work. The main looper is then idled so broadcasts and AudioService's reactions arrive.
 * Checks cover loading a fresh, missing, stale or broken file, expanding resource arrays then
 * saving, and a load stopped by cancel, read from recorded broadcasts and the shadow player.
 */
package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Managers with different renamed APIs: 45's own, 51's (loader start/build, static setPlaylist) and 54's. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Extra names are the same for all three managers, while action and broadcast names carry the
   * screen id.
   */
  static final String EXTRA = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.";

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> managers() {
    // Each row gives the screen id, used in names and in the file name, and the manager class to
    // run.
    return Arrays.asList(new Object[][] {
        {"Audio467745", Audio467745_PlaylistManager.class},
        {"Audio467751", Audio467751_PlaylistManager.class},
        {"Audio467754", Audio467754_PlaylistManager.class}});
  }

  private final String screen;

  private final Class<? extends IntentService> manager;

  private final String file;

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Built as a field so the shadow player hooks are set before any service creates a player.
   */
  private final PlayerStandIn media = new PlayerStandIn();

  private MediaServer server;

  public PlaylistManagerTest(final String screen, final Class<? extends IntentService> manager) {
    this.screen = screen;
    this.manager = manager;
    // For example, Audio467745 gives Audio467745_playlist.json.
    this.file = screen + "_playlist.json";
  }

  @Before
  public void startServer() throws Exception {
    server = MediaServer.start(MediaServer.PORT);
    // Registered here rather than in a field initializer, because name() reads screen, which is
    // set only in the constructor body.
    media.listen(name("broadcast", "PLAYLIST_LOADED"), name("broadcast", "PLAYLIST_NOT_LOADED"),
        name("broadcast", "PLAYLIST_EXPANDED"), name("broadcast", "PLAYLIST_SAVED"), name("broadcast", "ERROR"));
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private String name(final String kind, final String what) {
    // For example, name("action", "LOAD") gives the package prefix followed by
    // Audio467745.PlaylistManager.action.LOAD.
    return "com.dev.app.mohamed.fo2ad." + screen + ".PlaylistManager." + kind + "." + what;
  }

  private void run(final Intent... intents) {
    // A cancel gets no instance of its own; it is held and handed to the instance built for the
    // next intent.
    Intent cancel = null;
    for (final Intent intent : intents) {
      if (name("action", "CANCEL").equals(intent.getAction())) {
        cancel = intent;
        continue;
      }
      final IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
      if (cancel != null) {
        // The cancel reaches the running service before its queued load is handled.
        controller.get().onStartCommand(cancel, 0, 1);
      }
      controller.handleIntent();
    }
    // One idle after all intents lets every broadcast sent while handling reach the receivers and
    // the service.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent intent(final String action) {
    return new Intent(name("action", action), null, app, manager).putExtra(EXTRA + "FILENAME", file);
  }

  private Intent load(final long maxAge) {
    // A load(5) after a 20 ms sleep finds the file older than 5 ms and reports it STALE.
    return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  private void saveFile() throws Exception {
    new Playlist.PlaylistLoader(AudioServiceTest.remote(screen + "/playlist", "a", "b")).save(app, file);
  }

  @Test
  public void loadOfAFreshFileReachesScreenAndService() throws Exception {
    saveFile();
    final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    // The service lacks this playlist and gets no load intent, so it waits; the loaded playlist
    // then reaches it and it plays index 1, track b.
    service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
        .putExtra(AudioService.EXTRA_PLAYLIST_ID, screen + "/playlist"), 0, 1);
    run(load(Audio467745_PlaylistManager.MILLISECS_PER_DAY));
    assertEquals(Arrays.asList(screen + "/playlist"), media.extras(name("broadcast", "PLAYLIST_LOADED"), EXTRA + "PLAYLIST_ID"));
    assertTrue(media.playing("http://localhost:8089/audio/b.wav"));
  }

  @Test
  public void loadOfAMissingStaleOrUnreadableFileIsNotLoaded() throws Exception {
    // Three loads in turn give three NOT_LOADED statuses, in order: no file, a stale file, then a
    // file cut off mid-JSON.
    app.deleteFile(file);
    run(load(Audio467745_PlaylistManager.MILLISECS_PER_DAY));
    saveFile();
    // The sleep makes the file older than the 5 ms maximum age passed next.
    Thread.sleep(20);
    run(load(5));
    final java.io.OutputStream out = app.openFileOutput(file, 0);
    // A JSON text cut off after its first key, which cannot be parsed.
    out.write("{\"timestamp\":".getBytes("UTF-8"));
    out.close();
    run(load(Audio467745_PlaylistManager.MILLISECS_PER_DAY));
    assertEquals(Arrays.asList("NOT_FOUND", "STALE", "ERROR_LOADING"), media.extras(name("broadcast", "PLAYLIST_NOT_LOADED"), EXTRA + "STATUS"));
  }

  @Test
  public void expandThenSaveHandsTheListToThePlayerAndWritesTheFile() throws Exception {
    app.deleteFile(file);
    // A placeholder holding only a key is made each manager's current playlist through its own
    // static setter, so the expand that follows fills that list.
    final Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
    placeholder.key = screen + "/playlist";
    final Playlist seed = placeholder.build();
    if (manager == Audio467745_PlaylistManager.class) {
      Audio467745_PlaylistManager.setCurrentPlaylist(seed);
    }
    else if (manager == Audio467751_PlaylistManager.class) {
      Audio467751_PlaylistManager.setCurrentPlaylist(seed);
    }
    else {
      Audio467754_PlaylistManager.setCurrentPlaylist(seed);
    }
    // The player waits for this list to play its first listed track.
    final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    // After the expand, index 3 is the track served as listed1.wav, which the service plays once
    // the list arrives.
    service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 3)
        .putExtra(AudioService.EXTRA_PLAYLIST_ID, seed.id), 0, 1);
    // EXPAND and SAVE run in order, each on its own instance, before a single idle.
    run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio467745_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio467745_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio467745_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio467745_track_types), intent("SAVE"));
    assertEquals(1, media.extras(name("broadcast", "PLAYLIST_EXPANDED"), EXTRA + "PLAYLIST_ID").size());
    assertEquals(Arrays.asList(file), media.extras(name("broadcast", "PLAYLIST_SAVED"), EXTRA + "FILENAME"));
    assertTrue(media.playing("http://localhost:8089/audio/listed1.wav"));
    final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.open(app, file);
    // Reading the saved file back gives all 5 expanded tracks.
    assertEquals(5, loader.readPlaylist(app).size());
  }

  @Test
  public void cancelDuringALoadEndsCancelled() throws Exception {
    saveFile();
    // The cancel is applied to the load's instance before it handles the load, so only
    // CANCELLED_LOADING is sent and no PLAYLIST_LOADED.
    run(intent("CANCEL"), load(0));
    assertEquals(Arrays.asList("CANCELLED_LOADING"), media.extras(name("broadcast", "ERROR"), EXTRA + "STATUS"));
    assertTrue(media.extras(name("broadcast", "PLAYLIST_LOADED"), EXTRA + "PLAYLIST_ID").isEmpty());
  }
}

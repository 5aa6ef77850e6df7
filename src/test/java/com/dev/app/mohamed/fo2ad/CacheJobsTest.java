/*
 * Runs the cache entries of a playlist screen's row menu for each screen class the test is built
 * with, through ScreenCase and its screen harness. Each test picks or selects menu entries by
 * number on the URL row, then checks the cached file, the row's status text, the entries offered
 * and the player. The cache file and its in-memory map are wiped before the screen opens, so every
 * run starts with nothing cached.
 */
package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The offline cache from the row menu of every playlist screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheJobsTest extends ScreenCase {


  /**
   * The URL at Screens.URL in the screen's files array; every cache path and state below is looked
   * up by it.
   */
  private final String track;

  public CacheJobsTest(final Class<?> type) {
    super(type);
    track = Screens.array(type, "files")[Screens.URL];
  }


  @Override
  void beforeOpen() {
    // Both the file and the in-memory map are cleared, since removing only the file would leave
    // entries held in memory under that name.
    app.deleteFile("audio_cache.dat");
    AudioCacheService.putMap("audio_cache.dat", null);
  }

  @Test
  public void downloadCachesTheTrackAndTheRowShowsIt() throws Exception {
    // The entries an uncached row offers, in menu order.
    assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14), screen.menuGroups(Screens.URL));
    screen.pick(Screens.URL, 12);
    assertTrue(new File(screen.cache.getCachePath(track)).isFile());
    assertEquals("Downloaded", screen.rowStatus(Screens.URL));
    // Once the track is cached, entries 18 and 19 are offered and 12 is not.
    assertTrue(screen.menuGroups(Screens.URL).containsAll(Arrays.asList(18, 19)));
    assertFalse(screen.menuGroups(Screens.URL).contains(12));

    // The cached state is still shown by a new screen and a new cache service (another process).
    screen.controller.pause().stop().destroy();
    screen.run();
    HostServices.stopAll();
    HostServices.run();
    AudioCacheService.putMap("audio_cache.dat", null);
    // The bind intents passed here are what the reopened screen's binds match, so it reaches these
    // fresh instances.
    HostServices.start(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
    HostServices.start(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    screen.open(type, null);
    // The row status is filled in once the cache service has restored its file, so the test waits
    // for it.
    HostServices.await(() -> "Downloaded".equals(screen.rowStatus(Screens.URL)));
    assertEquals("Downloaded", screen.rowStatus(Screens.URL));
  }

  @Test
  public void downloadAndPlayPlaysTheCachedFile() throws Exception {
    // Entry 11 downloads and then plays; the player's source is the local cached path, not the
    // URL, and isStreaming is false.
    screen.pick(Screens.URL, 11);
    final String cached = screen.cache.getCachePath(track);
    assertTrue(new File(cached).isFile());
    assertEquals(ShadowMediaPlayer.State.STARTED, screen.media.player.getState());
    assertEquals(DataSource.toDataSource(cached), screen.media.player.getDataSource());
    assertFalse(screen.player.isStreaming());
  }

  @Test
  public void cancelDuringADownloadEndsIt() throws Exception {
    screen.server.slow = true;
    // The downloader's intent is taken from the started queue right after the select, so the
    // download runs on the worker thread below.
    screen.select(Screens.URL, 12);
    final IntentServiceController<FileDownloader> downloader =
        Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
    final Thread worker = new Thread(() -> downloader.get().onHandleIntent(downloader.getIntent()));
    worker.start();
    final File partial = new File(screen.cache.getCachePath(track) + ".part");
    HostServices.await(() -> partial.exists());
    // Entry 13 leads to another downloader intent, which is given to the same running instance
    // with start id 2 so the download in progress sees it.
    screen.select(Screens.URL, 13);
    downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    worker.join(10000);
    screen.run();
    assertEquals(CacheItem.CacheState.CANCELLED, screen.cache.getCacheItem(track).state);
    // A cancelled download leaves neither the partial file nor the final file.
    assertFalse(partial.exists());
    assertFalse(new File(screen.cache.getCachePath(track)).exists());
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    screen.pick(Screens.URL, 12);
    final File file = new File(screen.cache.getCachePath(track));
    screen.pick(Screens.URL, 19);
    // The delete ends in the background; it is done once the file is gone and the status has gone
    // back to empty.
    HostServices.await(() -> !file.exists() && "".equals(screen.rowStatus(Screens.URL)));
    assertFalse(file.exists());
    assertEquals("", screen.rowStatus(Screens.URL));
  }

  @Test
  public void rewindPauseAndStopActOnThePlayingRow() throws Exception {
    screen.row(Screens.URL).performClick();
    screen.run();
    // Progress 3000 and position 2000 are non-zero, so entry 18 is seen resetting both, giving
    // progress 0 and a position under 1000.
    screen.cache.setItemProgress(track, 3000);
    screen.player.seekTo(2000);
    screen.run();
    screen.pick(Screens.URL, 18);
    assertEquals(0, screen.cache.getCacheItem(track).progress);
    assertTrue(screen.player.getPosition() < 1000);

    screen.pick(Screens.URL, 16);
    assertTrue(screen.player.isPaused());
    assertEquals("Paused", screen.rowStatus(Screens.URL));
    screen.pick(Screens.URL, 17);
    assertTrue(screen.player.isStopped());
  }
}

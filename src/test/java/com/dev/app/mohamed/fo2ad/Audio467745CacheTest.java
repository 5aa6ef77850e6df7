package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio467745CacheTest {

  static final String TRACK = "http://localhost:8089/audio/track1.wav";

  private final Application app = RuntimeEnvironment.getApplication();

  private ScreenHarness<Audio467745> screen;

  @Before
  public void open() throws Exception {
    app.deleteFile("Audio467745_playlist.json");
    app.deleteFile("audio_cache.dat");
    AudioCacheService.putMap("audio_cache.dat", null);
    screen = new ScreenHarness<Audio467745>(Audio467745.class, null);
  }

  @After
  public void close() throws Exception {
    screen.close();
  }

  @Test
  public void downloadCachesTheTrackAndTheRowShowsIt() throws Exception {
    assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14), screen.menuGroups(1));
    screen.pick(1, 12);
    assertTrue(new File(screen.cache.getCachePath(TRACK)).isFile());
    assertEquals("Downloaded", screen.rowStatus(1));
    assertTrue(screen.menuGroups(1).containsAll(Arrays.asList(18, 19)));
    assertFalse(screen.menuGroups(1).contains(12));

    // The cached state is still shown by a new screen and a new cache service (another process).
    screen.controller.pause().stop().destroy();
    screen.run();
    HostServices.stopAll();
    HostServices.run();
    AudioCacheService.putMap("audio_cache.dat", null);
    HostServices.start(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
    HostServices.start(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    screen.open(Audio467745.class, null);
    HostServices.await(() -> "Downloaded".equals(screen.rowStatus(1)));
    assertEquals("Downloaded", screen.rowStatus(1));
  }

  @Test
  public void downloadAndPlayPlaysTheCachedFile() throws Exception {
    screen.pick(1, 11);
    final String cached = screen.cache.getCachePath(TRACK);
    assertTrue(new File(cached).isFile());
    assertEquals(ShadowMediaPlayer.State.STARTED, screen.media.player.getState());
    assertEquals(DataSource.toDataSource(cached), screen.media.player.getDataSource());
    assertFalse(screen.player.isStreaming());
  }

  @Test
  public void cancelDuringADownloadEndsIt() throws Exception {
    final Playlist saved = new Playlist.PlaylistExpander("Audio467745/playlist_895959_532887_467745", "Saved")
        .expand(new String[] {"http://localhost:8089/slow/audio/long.wav"}, new String[] {"Long track"}, new String[] {"Slow"},
            new String[] {"url"}).build();
    screen.controller.pause().stop().destroy();
    screen.run();
    new Playlist.PlaylistLoader(saved).save(app, "Audio467745_playlist.json");
    screen.open(Audio467745.class, null);

    screen.select(0, 12);
    final IntentServiceController<FileDownloader> downloader =
        Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
    final Thread worker = new Thread(() -> downloader.get().onHandleIntent(downloader.getIntent()));
    worker.start();
    final File partial = new File(screen.cache.getCachePath("http://localhost:8089/slow/audio/long.wav") + ".part");
    HostServices.await(() -> partial.exists());
    screen.select(0, 13);
    downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    worker.join(10000);
    screen.run();
    assertEquals(CacheItem.CacheState.CANCELLED, screen.cache.getCacheItem("http://localhost:8089/slow/audio/long.wav").state);
    assertFalse(partial.exists());
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    screen.pick(1, 12);
    final File file = new File(screen.cache.getCachePath(TRACK));
    screen.pick(1, 19);
    HostServices.await(() -> !file.exists() && "".equals(screen.rowStatus(1)));
    assertFalse(file.exists());
    assertEquals("", screen.rowStatus(1));
  }

  @Test
  public void rewindPauseAndStopActOnThePlayingRow() throws Exception {
    screen.row(1).performClick();
    screen.run();
    screen.cache.setItemProgress(TRACK, 3000);
    screen.player.seekTo(2000);
    screen.run();
    screen.pick(1, 18);
    assertEquals(0, screen.cache.getCacheItem(TRACK).progress);
    assertTrue(screen.player.getPosition() < 1000);

    screen.pick(1, 16);
    assertTrue(screen.player.isPaused());
    assertEquals("Paused", screen.rowStatus(1));
    screen.pick(1, 17);
    assertTrue(screen.player.isStopped());
  }
}

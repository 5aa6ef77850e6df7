/*
 * Exercises the audio cache service inside Robolectric. A local MediaServer serves the tracks, and
 * each test gets a fresh service tied to its own cache file. HostServices delivers the intents the
 * service starts, such as downloader, saver and autoplay requests, until none remain. Commands go
 * straight to onStartCommand, and results are read from item states, files on disk and the
 * broadcasts recorded by the events helper. Background work is driven step by step, so the order
 * of run, await and clock advances decides what each test observes.
 */
package com.dev.app.mohamed.fo2ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Every action, broadcast and extra name used below is this prefix plus a suffix.
   */
  static final String P = "com.dev.app.mohamed.fo2ad.";

  /**
   * Served by the MediaServer started in setUp; cache paths, item states and broadcast extras are
   * all keyed by this exact string.
   */
  static final String TRACK = "http://localhost:8089/audio/cached.wav";

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Registered once per test instance; it keeps every intent with these five actions in arrival
   * order, so a test can read one extra of each back as a list.
   */
  private final PlayerStandIn events = new PlayerStandIn().listen(P + "AudioCache.broadcast.DOWNLOADED",
      P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.STATUS_CHANGE",
      P + "AudioCache.broadcast.DELETED");

  private MediaServer server;

  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    // Set before any service exists, so the cache created below already sees external storage as
    // mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    server = MediaServer.start(MediaServer.PORT);
    // The nanoTime suffix gives each test its own cache file, so entries saved by one test never
    // show up in another.
    cache = newCache("cache_" + System.nanoTime() + ".dat");
  }

  @After
  public void tearDown() {
    server.stop();
    // The running map in HostServices is static, so without this a service from this test would
    // still receive intents in the next one.
    HostServices.stopAll();
  }

  /** A new service instance in place of the running one; the host runs one at a time. */
  private AudioCacheService newCache(final String filename) throws Exception {
    // Stopping first leaves this new instance as the only running AudioCacheService, so run hands
    // started intents to it.
    HostServices.stopAll();
    final AudioCacheService service = HostServices.start(AudioCacheService.class);
    // The filename is set before run, so any work the service starts for that file is delivered
    // before the instance is returned.
    service.setCurrentFilename(filename);
    HostServices.run();
    return service;
  }

  private void download(final String uri, final PendingIntent autoplay) {
    // A non-null autoplay both sets the AUTOPLAY flag and carries the intent; with null the flag
    // is false and the intent extra is null.
    cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
        .putExtra(P + "extra.AUTOPLAY", autoplay != null).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
  }

  @Test
  public void downloadCachesTheTrackAndSendsTheAutoplayIntent() throws Exception {
    // AudioService is neither running in HostServices nor an intent service, so run returns this
    // request in its list instead of delivering it.
    final PendingIntent autoplay = PendingIntent.getService(app, 0, new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), 0);
    download(TRACK, autoplay);
    // Delivers the downloader's intent, then hands back the untaken autoplay request, which is the
    // first entry.
    final List<Intent> started = HostServices.run();
    assertEquals(AudioService.ACTION_PLAY, started.get(0).getAction());
    assertEquals(Arrays.asList(TRACK), events.extras(P + "AudioCache.broadcast.DOWNLOADED", P + "extra.FROM_URI"));
    assertTrue(cache.isCached(TRACK));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(TRACK).state);
    final File file = new File(cache.getCachePath(TRACK));
    // A length above 1000 bytes shows the track body was written, not just an empty file created.
    assertTrue(file.length() > 1000);

    // A second request for a cached track only reports ALREADY_IN_CACHE.
    download(TRACK, null);
    HostServices.run();
    assertEquals(Arrays.asList(TRACK), events.extras(P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "extra.FROM_URI"));
    // Nothing is downloading, so the service is no longer in the foreground.
    assertTrue(shadowOf(cache).isForegroundStopped());

    // Only a non-negative return is checked; the delete finishes in the background, so await keeps
    // the looper moving until the track is no longer cached.
    assertTrue(cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", TRACK), 0, 1) >= 0);
    HostServices.await(() -> !cache.isCached(TRACK));
    assertFalse(file.exists());
    assertFalse(cache.isCached(TRACK));
    // After a delete the item is still known and goes back to READY.
    assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(TRACK).state);
  }

  @Test
  public void refusedTypeAndUnreachableAddressEndInError() throws Exception {
    // Both requests are queued before one run: the first is refused by its content type, and the
    // second uses a different port from every other track and is expected to fail.
    download("http://localhost:8089/page.html", null);
    download("http://localhost:8090/audio/nowhere.wav", null);
    HostServices.run();
    assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem("http://localhost:8089/page.html").state);
    assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem("http://localhost:8090/audio/nowhere.wav").state);
    // The ERROR broadcast carries its message in the FILE extra; only the text for the refused
    // html page is checked.
    assertTrue(events.extras(P + "AudioCache.broadcast.ERROR", P + "extra.FILE").contains("Not an audio file: text/html"));
    assertFalse(cache.isCached("http://localhost:8089/page.html"));
  }

  @Test
  public void cancelDuringADownloadEndsCancelled() throws Exception {
    final String slow = "http://localhost:8089/audio/long.wav";
    // Slow serving keeps the download running long enough to cancel it midway.
    server.slow = true;
    cache.queueDownload(slow);
    // queueDownload starts a FileDownloader intent; it is taken here rather than through run so
    // the download can run on a separate thread.
    final Intent request = shadowOf(app).getNextStartedService();
    final IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
    // onHandleIntent blocks for the whole download, so it runs on a worker while the test thread
    // sends the cancel.
    final Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
    worker.start();
    final File partial = new File(cache.getCachePath(slow) + ".part");
    // The .part file appears once bytes arrive, which proves the download is under way before the
    // cancel.
    HostServices.await(() -> partial.exists());
    cache.cancelDownload(slow);
    // The cancel starts another downloader intent; giving it to the same running instance, with
    // start id 2, lets the download in progress see it.
    downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    // The join is bounded so a download that ignores the cancel cannot hold the test forever.
    worker.join(10000);
    // Delivers what the downloader reported back, which sets the item's final state.
    HostServices.run();
    assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(slow).state);
    assertFalse(new File(cache.getCachePath(slow)).exists());
  }

  @Test
  public void aChangeMadeWhileASaveIsUnderWayIsSavedWhenTheServiceEnds() throws Exception {
    final String saved = "saved_" + System.nanoTime() + ".dat";
    final AudioCacheService first = newCache(saved);
    first.setItemDownloaded(TRACK, true);
    // Clock steps of 10 ms give the pin, the save and the later unpin distinct times.
    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
    first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
    // The saver writes the file; its answer is still on its way when the track is unpinned.
    Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
    // This change comes after the file was written but before the service hears that the save
    // finished.
    first.setItemDownloaded(TRACK, false);
    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
    // This run delivers the saver's reply; stopAll then destroys the service, and the next run
    // delivers any save started while it ended.
    HostServices.run();
    HostServices.stopAll();
    HostServices.run();

    // Clearing the in-memory map makes the new instance read the file, so the assertion checks
    // what was written to disk.
    AudioCacheService.putMap(saved, null);
    assertFalse(newCache(saved).isCached(TRACK));
  }

  @Test
  public void savedCacheIsRestoredByANewInstanceAndFilesMerge() throws Exception {
    final String saved = "saved_" + System.nanoTime() + ".dat";
    final AudioCacheService first = newCache(saved);
    first.setItemDownloaded(TRACK, true);
    // A progress of 1234 is checked after reload to show that progress is saved too, not only the
    // cached flag.
    first.setItemProgress(TRACK, 1234);
    first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
    // Delivers the saver intent, which writes the file checked next.
    HostServices.run();
    assertTrue(app.getFileStreamPath(saved).exists());

    // A new process: nothing of the file is held in memory any more.
    AudioCacheService.putMap(saved, null);
    final AudioCacheService second = newCache(saved);
    assertTrue(second.isCached(TRACK));
    assertEquals(1234, second.getCacheItem(TRACK).progress);

    // Switching files keeps their entries apart; merging folds the other file in and removes it.
    second.setCurrentFilename("switched_" + System.nanoTime() + ".dat");
    // Delivers the work started for the new filename before its contents are checked.
    HostServices.run();
    // hasItem being false shows the new file's map holds none of the old file's entries.
    assertFalse(second.hasItem(TRACK));
    // Cleared again so the merge reads the saved file from disk rather than from memory.
    AudioCacheService.putMap(saved, null);
    second.mergeAndDelete(saved);
    HostServices.run();

    assertTrue(second.isCached(TRACK));
    // The merged file is removed in the background, so the test waits for it to disappear.
    HostServices.await(() -> !app.getFileStreamPath(saved).exists());
    assertFalse(app.getFileStreamPath(saved).exists());
  }
}

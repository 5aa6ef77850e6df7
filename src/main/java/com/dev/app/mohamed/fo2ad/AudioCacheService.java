/*
 * Keeps the in-memory table of cached audio items for the selected cache file and coordinates the
 * services that download files, load and save that table, and update other cache files. Requests
 * come in as onStartCommand actions or AudioCacheApi calls through the binder. Each request starts
 * another service by intent, and each result returns as a local broadcast to one of the four inner
 * receivers. Those receivers update cacheMap, the pending-key set and the active download count,
 * then send AudioCache broadcasts for the UI. A static registry holds AudioCacheMap objects by
 * filename, since saver intents carry only the name. The service goes foreground when a download
 * starts and, when the count returns to zero, leaves foreground and saves if anything changed;
 * onCreate must run first because it builds the broadcast manager, notification channel and
 * receivers.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inner receivers are registered with LocalBroadcastManager, which delivers on the main
 * thread, so the instance fields they update are the same ones the API methods read and write.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Registry of cache maps by cache filename, created lazily by putMap and null until then.
     * Being static, it outlives any single service instance for as long as the process lives.
     */
    private static Map<String, AudioCacheMap> maps = null;

    /**
     * Name of the cache file that cacheMap belongs to; the empty string means no file has been
     * chosen yet. It is stamped into download and cancel intents so results can be matched back to
     * this map.
     */
    private String currentFilename = "";

    // if next data source is set while saving, it is loaded right after save
    private String nextFilename = "";

    /**
     * Filename of the save in progress, or empty. startSaving refuses a second save of the same
     * name while it is set, and the saver receiver acts only on results carrying this exact name,
     * clearing it on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * Filename of the load in progress, or empty. startLoading will not start a second load of the
     * same name; it is cleared by a LOADED for the current file, by CANCELLED, and by a non-merge
     * FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;

    /**
     * Each receiver field is null while unregistered; onCreate creates and registers it only when
     * null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Number of downloads started by download() that have not yet reported a final result. Each
     * final result for a pending key decrements it, with a floor of zero. Reaching zero saves the
     * map if dirty and removes the foreground notification. Example: two downloads give 2; the
     * first DOWNLOADED gives 1 and the service stays foreground; the second gives 0 and triggers
     * the save.
     */
    private int activeDownloads;
    /**
     * Keys queued or downloading. The set is reset to null whenever its last key is removed, so
     * every reader goes through the null-safe isPending.
     */
    private Set<String> pendingDownloads;
    private StatusListener externalListener;
    /**
     * isDirty compares lastSaveTime with lastChangeTime. Every status change or merge stamps
     * lastChangeTime; only a SAVED result for savingFilename stamps lastSaveTime, with the time
     * that save started (saveStartTime), so changes made while it ran stay unsaved.
     */
    private long lastSaveTime;
    /**
     * Worked case: a save starts at t=100 and a status changes at t=150. When SAVED arrives at
     * t=200, lastSaveTime becomes 100, which is still below lastChangeTime of 150, so isDirty
     * stays true and the next saveIfChanged writes again.
     */
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Built once and reused, so the progress updates and the foreground notification all share one
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate; the PROGRESS handler relies on it being set.
     */
    private NotificationManager notificationManager;

    /**
     * Given to every AudioCacheMap this service adopts, so deletions reported by the map turn into
     * DELETED broadcasts on success and ERROR broadcasts with a message on failure.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts as an empty map before any cache file is chosen. switchCache and the merge path
     * replace it, and onDestroy sets it to null, which is why the wrapper methods check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Null until onCreate; every broadcast helper and the receiver registration use it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Attached to every adopted map. Stamping lastChangeTime on each status change is what makes
     * isDirty true and leads to a save once downloads settle.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState s) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, s);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, s);
            }
        }
    };

    /**
     * A null or empty filename is ignored. A null map removes the entry, so putMap(name, null) is
     * the way to drop a registration.
     */
    public static void putMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (maps == null) {
                maps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (maps != null) {
                if (map != null) {
                    maps.put(filename, map);
                } else {
                    maps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && maps != null) {
            return maps.get(filename);
        }
        return null;
    }

    /**
     * Saves the current map under currentFilename only when isDirty is true. startSaving still
     * skips the save when currentFilename is empty or a save of that name is already running.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            long now = System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Writes a boolean flag "notfound_" plus the filename into the private "AudioCacheService"
     * preferences. mergeAndDelete reads this flag and does not start a merge load for a flagged
     * name. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Preconditions are a non-empty name, a non-null map, and no save of that same name already
     * running. The map is put into the registry before the saver starts because the intent carries
     * only the filename. savingFilename and saveStartTime are set before the service starts so the
     * SAVED result can be matched and dated. Starting a save of a different name replaces
     * savingFilename, so results for the earlier name no longer match.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putMap(filename, map);
            saverIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // make sure service is not killed while saving to disk
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * When a map is already registered under filename, that map is adopted, this service's
     * listeners are attached to it, and the old cacheMap is merged into it if merge is set.
     * Otherwise a fresh map is created, registered and loaded from disk. On the later LOADED
     * broadcast for the current file, the loader receiver calls this again with merge true, so
     * whatever map is then registered under the name is adopted and the map used meanwhile is
     * folded into it.
     */
    private void switchCache(String filename, boolean merge) {
        // try to retrieve next AudioCacheMap
        AudioCacheMap first = getMap(filename);
        if (first == null) {
            // no map found -> create new map with current listeners
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putMap(filename, cacheMap);
            // queue loading cache
            startLoading(filename);
        } else {
            // update listeners
            first.deleteListener = mapListener;
            first.statusListener = statusListener;
            // merge old cache
            if (merge && cacheMap != null && first != cacheMap) {
                first.merge(cacheMap);
            }
            cacheMap = first;
        }
        currentFilename = filename;
    }

    /**
     * Example: lastChangeTime 500 and lastSaveTime 400 give true; after a save that started at 600
     * completes, 500 > 600 is false.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android 8.0 and later. Ongoing and
     * alert-once mean the repeated progress updates neither let the user swipe it away nor make
     * sound each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles FileDownloader broadcasts. A result concerns this map when it carries the current
     * cache filename or when cacheMap already contains the key. DOWNLOADED results for another
     * cache file are passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // file may have been downloaded for another audio item currently in playback
            String afn = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested while the same cache file was current; a
            // null extra gives false.
            final boolean current = afn != null && afn.equals(currentFilename);

            if ("com.dev.app.mohamed.fo2ad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Status is updated only for keys belonging to this map, so a download started
                    // for another cache file does not add entries here unless the key is already
                    // present.
                    if (current || cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // Marking the key pending lets the later DOWNLOADED, CANCELLED or ERROR
                        // broadcast recognise it and decrement the counter.
                        addPending(key);
                        // update UI
                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.dev.app.mohamed.fo2ad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.TO_PATH");

                        // The item is flagged as downloaded before its status moves to DOWNLOADED,
                        // so the status broadcast fires for an item that is already flagged.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // start ASAP
                        boolean autoplay = intent.getBooleanExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", false);
                        // The resume intent is sent before the counter and save bookkeeping so
                        // playback can start as early as possible. A cancelled PendingIntent is
                        // dropped without effect.
                        if (autoplay) {
                            PendingIntent resume = intent.getParcelableExtra(
                                    "com.dev.app.mohamed.fo2ad.extra.AUTOPLAY_INTENT");
                            if (resume != null) {
                                try {
                                    resume.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // ignore
                                }
                            }
                        }

                        // Computed before the key is removed, because removal makes isPending
                        // false. The current flag counts a result as pending even if this service
                        // never saw its DOWNLOADING broadcast.
                        boolean hadPending = (current || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // update UI
                        broadcastDownloaded(key, path);

                        // Only pending results touch the counter. The floor of zero keeps a stray
                        // extra result from driving it negative, and the last finished download
                        // saves and leaves foreground.
                        if (hadPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the key was handled above, so a download tagged with
                    // another cache file is also recorded in that file through AudioCacheUpdater.
                    if (!current) {
                        // not current audio item
                        final String path = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.TO_PATH");
                        if (afn != null && afn.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            // The updater is addressed explicitly by class with the SET_DOWNLOADED
                            // action. It is started as a foreground service, and its SAVED,
                            // CANCELLED or ERROR result comes back to AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.dev.app.mohamed.fo2ad.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied first so AUTOPLAY and
                                // AUTOPLAY_INTENT reach the updater. The three explicit extras
                                // that follow use the names the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // put specific filename
                            updaterIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUDIO_CACHE_FILENAME", afn);
                            updaterIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.KEY", key);
                            updaterIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PATH", path);
                            // make sure service is not killed while saving to disk
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Updates only the download notification; no status or UI broadcast is sent for
            // progress.
            if ("com.dev.app.mohamed.fo2ad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        final long progress = intent.getLongExtra("com.dev.app.mohamed.fo2ad.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.dev.app.mohamed.fo2ad.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.TO_PATH");
                        // Only the last path component is shown. Example: "music/album/track.mp3"
                        // becomes "track.mp3", and a Windows-style "a\\b.mp3" falls back to the
                        // backslash and gives "b.mp3". A path with neither separator is kept
                        // whole, and a missing path becomes "".
                        if (path == null) {
                            path = "";
                        } else {
                            // get filename component
                            int idx = path.lastIndexOf('/');
                            if (idx < 0) {
                                idx = path.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                path = path.substring(idx + 1);
                            }
                        }
                        // update notification progress bar
                        Notification notification = getNotificationBuilder().
                                setContentText(path).
                                setProgress((int)total, (int)progress, false).
                                build();
                        // Uses the same id that download() passed to startForeground, so this
                        // update replaces the foreground notification instead of adding a second
                        // one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                        // no UI update needed
                    }
                }
            }

            // Same counter and pending bookkeeping as DOWNLOADED, but no AudioCache broadcast
            // other than the status change from setStatus.
            if ("com.dev.app.mohamed.fo2ad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        // With the item marked CANCELLED, a later download() call for the key goes
                        // through the normal queue path again, because the key is no longer
                        // pending.
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

                        boolean hadPending = (current || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (hadPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.dev.app.mohamed.fo2ad.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                        // When the downloader sent a message, it is passed on as is; otherwise the
                        // generic broadcastError is sent with an empty FILE extra. Neither variant
                        // carries the key.
                        String errorMessage = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.ERROR_MESSAGE");
                        // the error message is sent as file extra
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dev.app.mohamed.fo2ad.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Same pending and counter rules as DOWNLOADED. A failed download still
                        // counts as finished, so the save runs once the last download has ended
                        // either way.
                        boolean hadPending = (current || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (hadPending) {
                            // update counter
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver broadcasts. Only results whose filename equals savingFilename are
     * acted on. Each of the three outcomes clears savingFilename and starts any queued
     * nextFilename load, but only SAVED advances lastSaveTime, so a cancelled or failed save
     * leaves the map dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.mohamed.fo2ad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the start time rather than the current time, so changes made while the
                    // save ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    // update UI
                    broadcastSaved(filename);

                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.dev.app.mohamed.fo2ad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // update UI
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.dev.app.mohamed.fo2ad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // update UI
                    broadcastError();

                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts in two modes. Merge mode, set by mergeAndDelete, folds
     * another cache file into the current map. Normal mode finishes loading the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.mohamed.fo2ad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra(
                            "com.dev.app.mohamed.fo2ad.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        // Starts as true and is cleared only when a registered map for filename
                        // was found and merged; otherwise nothing is broadcast.
                        boolean notFound = true;

                        // don't merge same cache as current
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {

                            AudioCacheMap first = getMap(filename);
                            if (first != null) {

                                // always use current mapListener/statusListener
                                if (first != null) {
                                    first.deleteListener = mapListener;
                                    first.statusListener = statusListener;
                                    // The current map is merged into the loaded one, and the
                                    // loaded one then becomes cacheMap under the current filename,
                                    // so entries from both survive under the current name.
                                    if (first != cacheMap && cacheMap != null) {
                                        first.merge(cacheMap);
                                    }
                                    cacheMap = first;
                                    // update map being hold
                                    putMap(currentFilename, cacheMap);
                                }

                                // The cache file lives in the app's private files directory; its
                                // absolute path is handed to a FileCheckTask, and the callback
                                // result is not used.
                                File tmp = getFileStreamPath(filename);
                                String fileToDelete = tmp.getAbsolutePath();

                                if (tmp.exists()) {
                                    FileCheckTask deleteTask = new FileCheckTask(
                                        new FileCheckTask.FileCheckCallback() {

                                            @Override
                                            public final void onChecked(boolean found) {
                                                // result is ignored
                                            }
                                        }
                                    );
                                    deleteTask.execute(fileToDelete);
                                }

                                // The notfound flag keeps mergeAndDelete from loading this
                                // filename again, and removing its registry entry drops the merged
                                // map under the old name.
                                markNotFound(AudioCacheService.this, filename);

                                // get rid of leftovers in maps
                                if (filename != null && filename.length() > 0) {
                                    if (maps != null) {
                                        maps.remove(filename);
                                    }
                                }

                                notFound = false;
                            }
                        }

                        if (!notFound) {
                            // map merged
                            long now = System.currentTimeMillis();
                            // Marks the merged map dirty, so the next saveIfChanged writes the
                            // combined entries under currentFilename.
                            lastChangeTime = now;
                            // update UI
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // update map listeners, notify UI
                        switchCache(filename, true);
                        // just in case this got preloaded...
                        if (filename.equals(nextFilename)) {
                            // A LOADED for a filename that is no longer current falls through with
                            // no effect and leaves loadingFilename set.
                            nextFilename = "";
                        }

                        long now = System.currentTimeMillis();
                        // Adopting the loaded map counts as a change, so it is saved again under
                        // the current filename once downloads settle or the service is destroyed.
                        lastChangeTime = now;
                        // update UI
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }

            // Only the load this service is waiting for can be cancelled in its view; other names
            // are ignored.
            if ("com.dev.app.mohamed.fo2ad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // update UI
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.dev.app.mohamed.fo2ad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.dev.app.mohamed.fo2ad.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only flagged so it is not tried again; no error
                // is shown, because nothing was lost from the current map.
                if (merge) {
                    // skip merging
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // update UI
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.dev.app.mohamed.fo2ad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.dev.app.mohamed.fo2ad.extra.MERGE_AND_DELETE", false);
                // merging errors are skipped
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    // update UI
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. SAVED
     * may trigger autoplay and always broadcasts DOWNLOADED. For keys this service still lists as
     * pending, SAVED, CANCELLED and ERROR also end the download in the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.mohamed.fo2ad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.PATH");

                    // start ASAP
                    boolean autoplay = intent.getBooleanExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent resume = intent.getParcelableExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY_INTENT");
                        if (resume != null) {
                            try {
                                resume.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // ignore
                            }
                        }
                    }

                    // update counter and possibly save cache
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // update UI
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // update UI
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.dev.app.mohamed.fo2ad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.KEY");
                // Without a pending match there is nothing to undo, and no UI broadcast is sent
                // for a cancelled update.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // update counter and possibly save cache
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.dev.app.mohamed.fo2ad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.KEY");
                // Like CANCELLED, an updater error only releases the counter; the UI receives no
                // error broadcast from this path.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // update counter and possibly save cache
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Simple AudioCacheMap wrappers

    public final CacheItem getCacheItem(String key) {
        // Each wrapper falls back to a neutral value when cacheMap is null, which happens after
        // onDestroy: an empty item, false, "" or no change.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final void setItemStatus(String key, CacheItem.CacheState s) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, s);
        }
    }

    public final void setItemProgress(String key, int p) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, p);
        }
    }

    public final void setItemDownloaded(String key, boolean b) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, b);
        }
    }

    /**
     * Asks AudioCacheLoader to load filename in merge mode; the result arrives at the merge branch
     * of AudioCacheLoaderReceiver. Names flagged by markNotFound and the current filename are
     * skipped. filename must be non-null, since length() is called on it directly.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            // don't merge same cache as current
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME", filename);
                loaderIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Three cases. The same name as now does nothing. With a previous name, the old map is
     * registered and saved under that name, then the new file is switched to without merging. With
     * no previous name, the default map's entries are merged into the new file's map. Example: ""
     * then "a" keeps anything gathered before a file was chosen, while "a" then "b" saves "a" and
     * starts "b" from its own map. If cacheMap is null, the code goes straight to the non-merging
     * switch.
     */
    public final void setCurrentFilename(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // only update if new filename
                if (filename.equals(currentFilename)) {
                    // ignore
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // update map being hold
                    putMap(currentFilename, cacheMap);
                    // save cache to disk
                    saveCache(currentFilename);
                } else {
                    // new map replaces default empty map
                    // check if previous map exists
                    switchCache(filename, true);
                    return;
                }
            }
            // don't merge old map, just switch to the new one
            switchCache(filename, false);
        }
    }

    /**
     * Null-safe for both the set and the key; a null key is never pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Creates the set on first use, because the removal paths reset it to null when it empties.
     */
    private void addPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Queues without overwrite or autoplay; the same true/false rules as download apply.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is cached and storage is available. In that case the file is
     * handed to an asynchronous FileCheckTask if it exists, or the item is reset to not downloaded
     * and READY at once if the file is already gone. It returns false when there is no map, no
     * key, no storage, or the item is not cached. A cached item with an empty path returns true
     * and changes nothing.
     */
    public final boolean deleteCached(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                // search for corresponding file
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileCheckTask deleteTask = new FileCheckTask(
                                    new FileCheckTask.FileCheckCallback() {

                                @Override
                                public final void onChecked(boolean success) {
                                    // The callback runs after the asynchronous task, so the item
                                    // stays downloaded in the map until the result arrives, and
                                    // failure leaves it untouched apart from the error broadcast.
                                    if (success) {
                                        // update local maps
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                            return true;
                        } else {
                            // update AudioCacheMap
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    // return success
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true when the key is already pending, when an existing cached file is reused, or
     * when a download was started. It returns false for a null map, an empty key, or unavailable
     * storage. overwrite only skips the reuse shortcut; the downloader is always sent OVERWRITE
     * false.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // already queued for download
        if (isPending(key)) {
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                // The reuse shortcut needs both the map's cached flag and the file on disk; a
                // cached entry whose file is gone is downloaded again.
                if (new File(path).exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    // UI update
                    broadcastAlreadyExists(key, path);
                    return true;
                }
            }

            if (CacheSettings.isStorageAvailable()) {
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

                File tmp = new File(cacheMap.getDirectory());
                // Creates the cache directory if needed; the result is not checked, and a failure
                // would show up later as a download error.
                tmp.mkdirs();

                // get target path
                String path = cacheMap.buildPath(key);
                // The path is stored in the map before the download starts, so the map and the
                // downloader agree on where the file goes.
                cacheMap.setPath(key, path);

                // start downloading
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", key);
                downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TO_PATH", cacheMap.getPath(key));
                downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file current at this moment; if the user
                // switches files before it finishes, the result is routed to AudioCacheUpdater
                // instead of this map.
                downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.OVERWRITE", false);
                ArrayList<String> unacceptab = new ArrayList<String>();
                unacceptab.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.dev.app.mohamed.fo2ad.extra.UNACCEPTABLE_MIME_TYPES", unacceptab);
                // build service notification
                Notification notification = getNotificationBuilder().
                        setContentText("").
                        build();
                // The counter rises before the service goes foreground, and each final result for
                // this key lowers it again. The key is added to the pending set only after the
                // downloader starts, so calling again for the same key returns early instead of
                // downloading twice.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);

                addPending(key);
                // no UI update yet
                return true;
            }
        }
        // invalid arguments
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; any other state does nothing. The counter
     * and pending set are not touched here but when FileDownloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(key);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                    "com.dev.app.mohamed.fo2ad.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class
                );
                cancelIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", key);
                long now = System.currentTimeMillis();
                cancelIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TIMESTAMP", now);
                // associate with current cache file
                cancelIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Always saves the current cacheMap, even when filename differs from currentFilename, as with
     * a SAVE_CACHE request that names another file.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    // LocalBroadcastManager wrappers

    final void broadcastStatus(String key, CacheItem.CacheState state) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.dev.app.mohamed.fo2ad.AudioCache.broadcast.STATUS_CHANGE");

        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.STATUS", state.name());
        statusIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FILE", key);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.dev.app.mohamed.fo2ad.AudioCache.broadcast.DOWNLOADING");

        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", key);
        downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadIntent = new Intent();
        loadIntent.setAction("com.dev.app.mohamed.fo2ad.AudioCache.broadcast.LOADED");

        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadIntent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.dev.app.mohamed.fo2ad.AudioCache.broadcast.DOWNLOADED");

        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Generic error with an empty FILE extra, for cases where no key or message is known.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dev.app.mohamed.fo2ad.AudioCache.broadcast.ERROR");

        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Unlike the downloader error path, the key goes in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dev.app.mohamed.fo2ad.AudioCache.broadcast.ERROR");

        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FILE", key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.dev.app.mohamed.fo2ad.AudioCache.broadcast.CANCELLED");

        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Skips null or empty names and a name already loading. loadingFilename is set before the
     * loader starts so its result can be matched, and a matching nextFilename is cleared because
     * that load is now under way.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    final void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.dev.app.mohamed.fo2ad.AudioCache.broadcast.SAVED");

        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Despite the parameter name, callers pass the item key, which goes out as FROM_URI.
     */
    final void broadcastDeleted(String filename, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.dev.app.mohamed.fo2ad.AudioCache.broadcast.DELETED");

        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", filename);
        deletedIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastAlreadyExists(String filename, String path) {
        Intent existsIntent = new Intent();
        existsIntent.setAction("com.dev.app.mohamed.fo2ad.AudioCache.broadcast.ALREADY_IN_CACHE");

        existsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        existsIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", filename);
        existsIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(existsIntent);
    }

    // Android Service implementation

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients call
        // the AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Sets up everything other methods rely on: the broadcast manager, the notification manager
     * and channel, a map with the status listener attached, and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager instance to remove receivers later if needed
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channels on Android 8.0 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the download notification without sound; the channel id must
            // match the one used in getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Hide values in the lock screen
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Don't show the dot in notification
            channel.setShowBadge(false);
            // No lights or vibration
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // start clean
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Replaces a missing map or the shared EMPTY map with a fresh one, so listeners are
            // never attached to the shared empty instance.
            cacheMap = new AudioCacheMap(mapListener);
        }
        // always register current status listener
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // The CATEGORY_DEFAULT category is added to each filter, matching the category the
            // senders add to their broadcasts.
            IntentFilter downloaderFilter = new IntentFilter("com.dev.app.mohamed.fo2ad.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dev.app.mohamed.fo2ad.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dev.app.mohamed.fo2ad.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dev.app.mohamed.fo2ad.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dev.app.mohamed.fo2ad.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dev.app.mohamed.fo2ad.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dev.app.mohamed.fo2ad.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dev.app.mohamed.fo2ad.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFilename starts as null, and this makes it "" so later equals checks and
                // resets use the same empty value.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dev.app.mohamed.fo2ad.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dev.app.mohamed.fo2ad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dev.app.mohamed.fo2ad.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dev.app.mohamed.fo2ad.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same reason as for savingFilename: loadingFilename starts as null and is set to
                // "" here.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dev.app.mohamed.fo2ad.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dev.app.mohamed.fo2ad.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dev.app.mohamed.fo2ad.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given. DOWNLOAD
        // and DELETE take the item key from FROM_URI; an intent with no known action does nothing.
        final String action = intent.getAction();
        if ("com.dev.app.mohamed.fo2ad.AudioCache.action.SAVE_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // no specific filename, use last used
                filename = currentFilename;
            }
            boolean changed = intent.getBooleanExtra("com.dev.app.mohamed.fo2ad.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED unset, the save is unconditional; with it set, the save runs
            // only when isDirty is true.
            if (changed == false || isDirty()) {
                saveCache(filename);
            }
        }
        if ("com.dev.app.mohamed.fo2ad.AudioCache.action.LOAD_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // no specific filename, use last used
                filename = currentFilename;
            }
            startLoading(filename);
        }
        if ("com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD".equals(action)) {
            // start downloading
            download(intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI"),
                     intent.getBooleanExtra("com.dev.app.mohamed.fo2ad.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", false),
                     (PendingIntent)intent.getParcelableExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY_INTENT"));
        }
        if ("com.dev.app.mohamed.fo2ad.AudioCache.action.DELETE".equals(action)) {
            // delete file from cache
            deleteCached(intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service, and
        // pending work is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance will not see that
        // save's result.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // check if we need to save first
        saveIfChanged();

        // allow parent object to be garbage collected
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Leaving cacheMap null makes the API wrappers return their neutral defaults if they are
        // called after destruction.
        cacheMap = null;

        super.onDestroy();
    }
}

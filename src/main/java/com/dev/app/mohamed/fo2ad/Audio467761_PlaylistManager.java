/*
 * Runs playlist loading, expansion and saving as queued background work, reports each outcome as a
 * local broadcast, and stores a PlaylistStatus in SharedPreferences so other components can poll
 * it through readStatus and the is* helpers. onHandleIntent dispatches on the intent action: LOAD
 * reads a file through a PlaylistLoader and rejects it when too old, EXPAND builds a new playlist
 * from the current one plus four string-array resources and can then save it, and SAVE writes the
 * current playlist. The static loadedPlaylist is shared between intents and service instances:
 * LOAD and EXPAND replace it, while EXPAND and SAVE read it. Cancellation arrives through
 * onStartCommand, which sets volatile flags that the worker checks after each step.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Object responsible for playlist management tasks.
 */
public class Audio467761_PlaylistManager extends IntentService {

    /**
     * Preference file holding the single "STATUS" key that setStatus writes and readStatus reads.
     */
    private static final String PREFS_NAME = "com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager";
    /**
     * Every action and broadcast constant below starts with this string, so a receiver can match
     * them by prefix; the extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.";

    /**
     * Commands handled in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts sent through LocalBroadcastManager, each tagged with CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_SAVED =
            "com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default age limit for a LOAD intent that carries no max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Assigned in onCreate; every result path in onHandleIntent sends through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * replaces it on each load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the current playlist outlives the service instance between intents.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written to preferences; broadcastError and the NOT_LOADED
     * broadcast read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public Audio467761_PlaylistManager() {
        super("Audio467761_PlaylistManager");
    }

    /**
     * The age extra is set to 0, which makes loadPlaylist skip its staleness check entirely.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467761_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or has failed; in the cancel and failure cases the status is left at LOADING for
     * onHandleIntent to settle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            long now, diff;
            try {
                // The time is taken before open so the age is measured from the start of this
                // call.
                now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    diff = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, diff
                    // exceeds the limit and the result is STALE; a limit of 0 skips this test.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        // a negative age means the saved timestamp lies in the future
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The body is read only after the age check passes, and AudioService hears of
                    // the playlist before onHandleIntent broadcasts it.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // if playlist was cancelled, onHandleIntent will deal with it.
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other I/O errors, which
                // become ERROR_LOADING; both return null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads preferences rather than the instance field, so it works without a running service;
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio467761_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
     * without a write; otherwise a fresh loader wrapping the playlist writes the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(Audio467761_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so a following broadcast carries the new value; commit writes
     * synchronously, so an immediate readStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status is current, so each caller sets the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks see the last value setStatus wrote, which stays stored after the service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here; only a pending or running load or expansion is
        // flagged.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Checked whatever loadPlaylist returned, and overrides its status; an
                    // expander cancelled earlier in this instance also makes this load count as
                    // cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The NOT_LOADED broadcast carries the status so receivers can tell STALE,
                    // NOT_FOUND, ERROR_LOADING and failed loads apart.
                    if (pl == null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(statusIntent);
                    } else if (pl != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(
                                ACTION_PLAYLIST_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so a receiver calling getCurrentPlaylist gets
                        // the new playlist.
                        loadedPlaylist = pl;
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(statusIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field for the rest of the branch.
                final Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = loadedPlaylist.id;
                // Missing extras give 0, which is passed unchanged to getStringArray.
                final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // EXTRA_FILENAME doubles as the target of the optional save; an empty name forces
                // the flag off, but a null name does not and then ends in ERROR_SAVING inside
                // savePlaylist.
                final String saveAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpandingFlag = "".equals(saveAfterExpanding) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist pl = null;
                // Cancellation is checked before any resource arrays are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander =
                                new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesArrayId);
                            String[] titles = resources.getStringArray(titlesArrayId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesArrayId);
                            // Metadata is copied from the current playlist so the expanded one
                            // keeps it; id and title go through the constructor.
                            this.expander.author = loadedPlaylist.author;
                            this.expander.imageUrl = loadedPlaylist.imageUrl;
                            this.expander.description = loadedPlaylist.description;
                            this.expander.category = loadedPlaylist.category;
                            this.expander.ownerClassName = loadedPlaylist.ownerClassName;
                            pl = expander.
                                    expand(files, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }

                // A cancellation during expansion discards the result even when expansion produced
                // a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Order: status EXPANDED, AudioService notified, static playlist replaced,
                // broadcast sent, then the optional save, which moves the status on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);
                    if (pl != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(
                                ACTION_PLAYLIST_EXPANDED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio467761_PlaylistManager.loadedPlaylist = pl;
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(statusIntent);
                    }
                    if (saveAfterExpandingFlag) {
                        savePlaylist(pl, saveAfterExpanding);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here makes isSavingOrExpanding true at once and keeps onDestroy
                // from flagging the loader.
                setStatus(PlaylistStatus.SAVING);
                final Playlist loadedPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing. This is handled at onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a cancel reaches work that is already in flight;
        // the CANCEL intent is still passed on to super, queued, and ignored in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // flag the loader as cancelled
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests that the service stop, which leads to onDestroy cancelling any pending or
            // running expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

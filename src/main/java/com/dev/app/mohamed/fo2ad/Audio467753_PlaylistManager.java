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

//  Playlist loading, expanding and saving using an IntentService.

public class Audio467753_PlaylistManager extends IntentService {

    /* The current status of the Playlist. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* SharedPreferences holding the status of the playlist
       currently managed by this playlist manager. */
    private static final String PLAYLIST_STATUS_PREFS_NAME =
            "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager";
    /**
     * Key under which setStatus writes the status name and readStatus reads it back, so other
     * components can query progress without binding to the service.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    /* Actions handled by this playlist manager. */
    private static final String LOAD_ACTION =
            "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION =
            "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION =
            "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.action.SAVE";
    /**
     * Only onStartCommand checks this action. onHandleIntent matches none of its branches for it,
     * so the queued copy does nothing.
     */
    private static final String CANCEL_ACTION =
            "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.action.CANCEL";

    /* Action strings for local broadcasts specific to the playlist
       managed by this playlist manager. */
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION =
            "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION =
            "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
            "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
            "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Error broadcasts carry the status name that was current when sendError ran, plus the
     * filename or playlist id when known.
     */
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION =
            "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.ERROR";

    // Local broadcast manager for notifying client activities of events.
    private LocalBroadcastManager broadcastManager;
    
    // The currently loaded playlist.
    private static Playlist loadedPlaylist;
    
    // Flag indicating external cancellation request.
    private volatile boolean cancelled;

    // Playlist loader
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander
    private volatile Playlist.PlaylistExpander expander;
        
    // Intent extra data keys.
    private static final String PLAYLIST_MANAGER_FILENAME_EXTRA =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_STATUS_EXTRA =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_FILES_RES_ID_EXTRA =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only by the expand branch. It has effect only when the intent also carries a non-empty
     * filename to save to.
     */
    private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA =
            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio467753_PlaylistManager() {
        // IntentService uses this name for its single worker thread, which handles queued intents
        // one at a time.
        super("Audio467753_PlaylistManager");
    }

    // Creates an intent that loads the given playlist file regardless of its age.
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, so only the LOAD branch of onHandleIntent handles
        // it.
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio467753_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
        // A maximum age of zero turns off the age check in loadPlaylist, which applies it only
        // when the value is positive. An intent built elsewhere without this extra gets the
        // one-day default (86400000 ms) in onHandleIntent.
        intent.putExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist or null. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING,
     * except when the loader ends cancelled or failed after open; then it returns null and leaves
     * the status as the caller set it, normally LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before open, so time spent opening the file does not add to
                // the computed age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default maxAgeMillis of 86400000 and a file stamped
                    // 90000000 ms ago, age exceeds the limit and the file is reported STALE
                    // without being read.
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent checks for
                    // cancellation. The static loadedPlaylist and the LOADED broadcast are set
                    // only later, and only if nothing was cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both catch blocks assign errorStatus, so this line runs only after one of them.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the in-memory field. This works from any context,
     * even when no service instance exists. With no stored value it returns UNKNOWN. valueOf
     * throws IllegalArgumentException for a stored string that is not a constant name; setStatus
     * always stores name(), so its own values round-trip.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains(STATUS_PREF_KEY)
                ? PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()))
                : defaultStatus;
    }

    /**
     * The shared leading part of every action and broadcast constant above. The extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.";
    }

    /**
     * The playlist is held in a static field, so it outlives individual service instances in the
     * process. The EXPAND and SAVE actions work on whatever playlist is stored here, whether it
     * was set by this method or by a successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio467753_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. In that case the
     * error broadcast carries the filename as given and no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // Any IOException falls through to the error path below. SAVED is set and the
                // broadcast sent only after save returns normally.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    // Stores the status in memory and in the shared preferences.
    private void setStatus(PlaylistStatus status) {
        // The volatile field gives the worker and main threads the current value within this
        // instance. The preference copy is what readStatus and the static is* helpers see.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus with the failure status first. Every
     * caller in this class does so.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers reflect the last persisted status. If the process dies mid-operation, the
     * stored value stays LOADING, EXPANDING or SAVING until another operation writes over it.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this service are sent only within the app's process, through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled, except while saving. The check
        // uses the in-memory status, so a save under way is not interrupted by the state flag.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
                // When the extra is missing, the default is one day in milliseconds (24 × 60 × 60
                // × 1000). createLoadIntent always sets it to zero instead.
                long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // cancelled is never cleared in this instance. Once a CANCEL arrives, every
                    // later load handled by the same instance takes the CANCELLED_LOADING path.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            Audio467753_PlaylistManager.loadedPlaylist = playlist;
                            loadedIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
                            loadedIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // On this path the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // if the loader stopped without an exception.
                        notLoadedIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
                        notLoadedIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                // A missing or empty filename is reported as a loading error without touching the
                // file system.
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }
            if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already held in the static field. Without one, it
                // ends with ERROR_EXPANDING and an error broadcast that has neither filename nor
                // id.
                Playlist source = Audio467753_PlaylistManager.loadedPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // All four resource-id extras are needed. With a missing extra the id is 0,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, source.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts with the source's id and title, and the five
                            // assignments below copy the source's remaining metadata. The arrays
                            // from resources supply the tracks.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.author = source.author;
                                currentExpander.imageUrl = source.imageUrl;
                                currentExpander.description = source.description;
                                currentExpander.category = source.category;
                                currentExpander.ownerClassName = source.ownerClassName;
                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL handled on the main thread during expand makes isCancelled true
                    // here. That outcome takes priority over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is: EXPANDED status, then the AudioService callback, then the
                        // static playlist update, then the broadcast, and only after that an
                        // optional save that moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio467753_PlaylistManager.loadedPlaylist = playlist;
                        expandedIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again itself, then checks the stored playlist and
                // filename. A null stored playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio467753_PlaylistManager.loadedPlaylist,
                        intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA));
            }
        }
    }

    // Cancellation is handled here so that it takes effect while another intent is being handled.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent works through queued
        // intents on the worker thread. Setting the flags here lets a running load or expand see
        // the cancellation instead of waiting behind it in the queue.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service. onDestroy then applies the same cancellation to any
            // loader or expander still pending or running.
            stopSelf();
        }
        // Passing every intent, CANCEL included, to the superclass is what queues work for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

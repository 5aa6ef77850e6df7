/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request acts at once in onStartCommand on the main thread, through volatile fields that
 * the worker checks. Each step records its outcome through setStatus, which also commits it to
 * shared preferences, so the static status helpers can answer from any component. Results go out
 * as local broadcasts carrying the filename or playlist id. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which EXPAND and SAVE read, so one of them or setCurrentPlaylist
 * must come first.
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
 * An {@link IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 */
public class Audio467748_PlaylistManager extends IntentService
{
    /**
     * Not final, yet the ACTION_* constants are built from it once, at class load. The preferences
     * file name comes from it by dropping everything after the last '.', which gives
     * "com.dev.app.mohamed.fo2ad.Audio467748.PlaylistManager".
     */
    private static String actionPrefix = "com.dev.app.mohamed.fo2ad.Audio467748.PlaylistManager.";
    /**
     * These names are built once when the class loads, from actionPrefix's value at that moment.
     * The extra keys below are plain literals that don't use actionPrefix.
     */
    public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * For example, ACTION_PLAYLIST_LOADED becomes
     * "com.dev.app.mohamed.fo2ad.Audio467748.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    private static final String actionBroadcastPrefix = actionPrefix + "broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = actionBroadcastPrefix + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = actionBroadcastPrefix + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = actionBroadcastPrefix + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = actionBroadcastPrefix + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = actionBroadcastPrefix + "ERROR";
    /**
     * Obtained in onCreate, so it is null until then; every broadcast in this class, success or
     * error, goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * It is written on the worker thread and read in onDestroy on the main thread, hence volatile.
     * setStatus keeps it in step with the stored STATUS preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned on the worker thread while a request runs, and reached from onStartCommand and
     * onDestroy on the main thread to cancel that request mid-way.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio467748_PlaylistManager()
    {
        super("Audio467748_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist. An intent without this extra gets
     * the 86400000 ms (24 × 60 × 60 × 1000) default read in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467748_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the saved file opens and passes the age check, recording FRESH.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING
     * when the loader reports cancellation or failure without throwing. The loader is stored in
     * the field first so a cancel can reach it while open runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open, so the age is measured from when loading began rather than
                // from after the file was read.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed()))
                {
                    // For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                    // now, age is 90000000, which is above the limit, so the branch below records
                    // STALE and nothing is read.
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects saved playlists that are too old or dated in the future
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent makes
                        // it current and broadcasts ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from the same preferences file setStatus writes, so it works from any
     * component without a running service, and returns UNKNOWN when there is no STATUS entry. A
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                actionPrefix.substring(0, actionPrefix.lastIndexOf('.')),
                Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            if (sharedPreferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
            }
        return status;
    }

    public static String getActionPrefix()
    {
        return actionPrefix;
    }

    /**
     * onHandleIntent calls this before the loaded or expanded broadcast goes out, and other
     * callers can call it too. EXPAND and SAVE act on whatever was set last.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename records ERROR_SAVING and broadcasts ACTION_ERROR
     * without touching any file. Otherwise the loader field is replaced by one wrapping the
     * playlist, and the status stays SAVING while it writes.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (filename.equals("") == false))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    // Sent only after save returns and SAVED has been committed, so a receiver
                    // that reads the status sees SAVED.
                    broadcastManager.sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first and then the STATUS preference in the file readStatus reads, so both
     * report the same value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        final SharedPreferences sharedPreferences = getSharedPreferences(
            actionPrefix.substring(0, actionPrefix.lastIndexOf('.')),
            Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must call setStatus before this, and every
     * caller here does. Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored preference rather than a service field, so they answer without
     * a service instance. The stored value outlives the service and gives the last status
     * recorded, whether or not a request is still running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This must happen before any request is handled, since every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is not marked cancelled, so a save in progress is
        // left alone. A pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if ((loader.isPending()) ||
                    (loader.isRunning()))
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if ((expander.isPending()) ||
                (expander.isRunning()))
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent carry 0 here; any other intent without the
                // extra gets the one-day default.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING through an
                // error broadcast.
                if ((filename != null) && (filename.equals("") == false))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns and wins over any result, even
                    // when loadPlaylist has already read the playlist, marked it FRESH and told
                    // AudioService.
                    if ((cancelled) ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets this playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without a cancellation. The
                        // status extra then says why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // when the loader reported failure without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expanding starts from the static current playlist, so an earlier LOAD or
                // setCurrentPlaylist is required; without one the result is ERROR_EXPANDING with
                // no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist seedingPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (seedingPlaylist != null)
                {
                    playlistId = seedingPlaylist.id;
                    // Each id must name a string-array resource. With the default 0 none is named,
                    // and getStringArray then throws Resources.NotFoundException, which is not
                    // caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a filename of "" makes this false whatever the extra says. A
                    // null filename passes this test, and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point ends the request at once, before any
                    // expander is built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seedingPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (seedingPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // Stored in the field before expand runs, so onStartCommand or
                                // onDestroy can cancel it mid-way. The id and title come from the
                                // constructor and the other metadata from the lines below.
                                expander = new Playlist.PlaylistExpander(seedingPlaylist.id, seedingPlaylist.title);
                                if (expander != null)
                                {
                                    String[] arrFiles = resources.getStringArray(filesResId);
                                    String[] arrTitles = resources.getStringArray(titlesResId);
                                    String[] arrDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] arrTrackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = seedingPlaylist.author;
                                    expander.imageUrl = seedingPlaylist.imageUrl;
                                    expander.description = seedingPlaylist.description;
                                    expander.category = seedingPlaylist.category;
                                    expander.ownerClassName = seedingPlaylist.ownerClassName;
                                    expandedPlaylist = expander.expand(arrFiles, arrTitles,
                                        arrDescriptions, arrTrackTypes).build();
                                }
                            }
                        }
                    }
                    if (((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the current playlist is replaced and
                            // before the broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Because the current playlist is replaced here, a later SAVE
                                // writes the expanded playlist rather than the seed.
                                setCurrentPlaylist(expandedPlaylist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving runs within this same request, so the status moves through
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING, and any PLAYLIST_SAVED
                            // broadcast follows the EXPANDED one.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever getCurrentPlaylist holds; savePlaylist sets SAVING again and
                // treats a null playlist or filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The system calls this method when another component, such as an activity, requests that this service be started
     * by calling startService(Intent).
     *
     * @param intent the Intent sent to Context.startService(Intent).
     * @param flags Additional data about this request. May be 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param startId a unique integer representing this specific request to start. Use with stopSelfResult(int).
     * @return the recommended return value to be returned from onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each start request arrives, before the request is queued, so
        // a cancel takes effect while the worker is still busy with an earlier request.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf without a start id asks the service to stop even while other requests
                // are still queued.
                stopSelf();
            }
        }
        // Every intent, cancel included, is passed on so that IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome to the app through local broadcasts. Each step records a status in a field and in
 * private shared preferences, so the static helpers can query progress without a service instance.
 * A load reads a file through Playlist.PlaylistLoader, rejects it if it is too old, stores it in
 * the static currentPlaylist and notifies AudioService. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources, and a save writes currentPlaylist to a file,
 * so both depend on an earlier load or setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand, which sets flags that the worker checks between steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

//////////////////////////////////////////////////
public class Audio467758_PlaylistManager extends IntentService
//////////////////////////////////////////////////
{
    // Actions and broadcasts
    static final String
        ACTION_LOAD =                           "com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.action.LOAD",
        ACTION_SAVE =                           "com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.action.SAVE",
        ACTION_EXPAND =                         "com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.action.EXPAND",
        ACTION_CANCEL =                         "com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.action.CANCEL",
        BROADCAST_PLAYLIST_LOADED =             "com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_SAVED =              "com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_NOT_LOADED =         "com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED =           "com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_ERROR =                       "com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.ERROR",
    // Parameters
        EXTRA_FILENAME =                        "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME",
        EXTRA_PLAYLIST_ID =                     "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_MAX_AGE_MILLISECS =               "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID =                    "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID =                   "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID =             "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID =              "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING =            "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_STATUS =                          "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS",
        PREFS_NAME =                            "com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager",
        KEY_STATUS =                            "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS, and createLoadIntent always sets that extra.
     */
    static final long
        DEFAULT_MAX_AGE_MILLISECONDS =              (long)1000 * (long)60 * (long)60 * (long)24;//24hrs


    /**
     * Static so the playlist outlives each service instance, which ends once its queue is empty.
     * Load, expand, save and the static getter and setter all share it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes status, loader and expander while onStartCommand
     * and onDestroy read them on the main thread. This is the in-memory copy; readStatus reads the
     * persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request on the main thread and read by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    ///////////////////////////////////////
    public Audio467758_PlaylistManager()
    ///////////////////////////////////////
    {
        // IntentService uses this name for its worker thread.
        super(Audio467758_PlaylistManager.class.getSimpleName());
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    static Intent createLoadIntent(Context context, String playListFilename)
    //////////////////////////////////////////////////////////////////////////////////////////
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467758_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playListFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which needs a value above
        // 0. Without this extra the handler would fall back to the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs)
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    {
        Playlist playlist = null;

        // Kept in the field rather than a local so a cancel request or onDestroy can mark it
        // cancelled while a load is in progress.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                long now, timestamp;
                playlist = null;
                // Taken before opening, so the time spent opening the file does not add to the
                // computed age.
                now = System.currentTimeMillis();
                // A FileNotFoundException from here ends in the NOT_FOUND branch, and any other
                // IOException ends in ERROR_LOADING.
                loader.open(this, playlistFilename);
                // Returns without changing the status, so it stays LOADING. The caller then checks
                // loader.isCancelled to choose between the cancelled and not-loaded broadcasts.
                if((loader.isCancelled()) || (loader.hasFailed()))
                    return null;

                timestamp = loader.timestamp;
                long age = now - timestamp;
                // With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age > maxAge, so the
                // playlist is STALE and null is returned. A timestamp in the future gives a
                // negative age and is also stale. A maxAge of 0 or less skips the check.
                if((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
                {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set only after the read succeeds. AudioService is told on this worker
                // thread, before onHandleIntent sends the loaded broadcast.
                playlist = loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException fileNotFound)
            {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on every failure path; the status set above tells which failure happened.
        return playlist;
    }

    ///////////////////////////////////////
    static PlaylistStatus readStatus(ContextWrapper context)
    ///////////////////////////////////////
    {
        // Stays UNKNOWN when nothing has been stored yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains(KEY_STATUS))
            {
                String source = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf needs an exact constant name. setStatus stores only name(), so values
                // written by this class read back correctly.
                playlistStatus = PlaylistStatus.valueOf(source);
            }
        }
        return playlistStatus;
    }

    //////////////////////////////////////////////
    public static String getActionPrefix()
    //////////////////////////////////////////////
    {
        // This prefix matches the start of every ACTION_ and BROADCAST_ constant and of
        // PREFS_NAME, but not the EXTRA_ keys, which use a shorter prefix.
        String prefix = "com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.";
        return prefix;
    }

    //////////////////////////////////////////////////////////////////
    static void setCurrentPlaylist(Playlist value)
    //////////////////////////////////////////////////////////////////
    {
        // Lets another component supply the playlist that a later EXPAND or SAVE will use without
        // a load.
        currentPlaylist = value;
    }

    ///////////////////////////////////////////////////////////////
    private void savePlaylist(Playlist playlist, String filename)
    ///////////////////////////////////////////////////////////////
    {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path at
        // the end.
        if((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field. onDestroy leaves the loader alone while the
            // status is SAVING, so a write in progress is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast goes out, so receivers that call
                    // readStatus see the final state.
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // Broadcasts the Intent to receivers in this app.
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The only exit on success; every other path falls through to the error status
                    // below.
                    return;
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        // Reached on invalid arguments or an IOException. A null filename is left out of the error
        // broadcast.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    //////////////////////////////////////////////////////////////////
    private void setStatus(PlaylistStatus newValue)
    //////////////////////////////////////////////////////////////////
    {
        // commit writes to disk synchronously on the calling thread, so the persisted status is up
        // to date before the next step runs.
        this.status = newValue;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(KEY_STATUS, newValue.name());
                editor.commit();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void broadcastError(String filename, String playlistID)
    ///////////////////////////////////////////////////////////////////////////////////////////////
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //////////////////////////////////////////////////////////////////
    static Playlist getCurrentPlaylist()
    //////////////////////////////////////////////////////////////////
    {
        return currentPlaylist;
    }

    //////////////////////////////////////////////////////////////////
    static boolean isExpanding(ContextWrapper context)
    //////////////////////////////////////////////////////////////////
    {
        // Reads the persisted status, so it works from any component, whether or not the service
        // is running.
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.EXPANDING)
            return true;
        else
            return false;
    }

    /////////////////////////////////////////////////////////////////////////
    static boolean isLoadingOrExpanding(ContextWrapper context)
    /////////////////////////////////////////////////////////////////////////
    {
        // True while either a load or an expand is recorded as in progress.
        PlaylistStatus status = readStatus(context);
        if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
            return true;
        else
            return false;
    }

    //////////////////////////////////////////////////////////////////
    static boolean isSavingOrExpanding(ContextWrapper context)
    //////////////////////////////////////////////////////////////////
    {
        // Same persisted check, for saving or expanding.
        PlaylistStatus status = readStatus(context);
        if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
            return true;
        else
            return false;
    }

    //////////////////////////////////////////////////////////////////
    @Override
    public void onCreate()
    //////////////////////////////////////////////////////////////////
    {
        super.onCreate();
        // Every broadcast helper uses this manager, so they depend on onCreate having run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy()
    //////////////////////////////////////////////////////////////////
    {
        // During a save the loader wraps the playlist being written, so it is left running. The
        // expander is cancelled whatever the status.
        if(this.status  != PlaylistStatus.SAVING)
        {
            if((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
            {
                // The loader is cancelled by setting its state directly, while the expander has a
                // cancel method.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////
    @Override
    protected void onHandleIntent(Intent intent)
    //////////////////////////////////////////////////////////////////
    {
        // Null intents are ignored.
        if(intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding reports true for the whole read.
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only when the extra is absent; createLoadIntent passes 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
                Playlist playlist = null;
                if((playlistFilename != null) && !("".equals(playlistFilename)))
                {
                    playlist = loadPlaylist(playlistFilename, maxAge);
                    // Any of the three flags overrides whatever status loadPlaylist set, and a
                    // playlist that was read is discarded.
                    if ((this.cancelled) ||
                        ((this.loader != null) && (this.loader.isCancelled())) ||
                        ((this.expander != null) && (this.expander.isCancelled())))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFilename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on a successful load and before the broadcast, so
                            // receivers that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Broadcasts the Intent to receivers in this app.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else//playlist == null
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader reported failure without an
                        // exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else//bad playlist filename
                {
                    // A null or empty filename never reaches the loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever currentPlaylist holds, so it needs an earlier load or
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist, expandedPlaylist = null;
                if(playlist != null)
                {
                    String playlistID = playlist.id;

                    // Each ID defaults to 0 when its extra is missing. getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so all four
                    // extras must be supplied.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename with the flag set still
                    // calls savePlaylist, which then records ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(newPlaylistFilename)) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource work, so a cancel that arrived earlier skips the
                    // expansion entirely.
                    if(this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // during expand.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // Copies the source playlist's metadata; id and title were already
                                // passed to the constructor.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.ownerClassName = playlist.ownerClassName;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types; the expander decides how they are
                                // paired.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand discards the result even when it was built.
                    if((this.expander != null) && (this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                        return;
                    }
                    if(expandedPlaylist != null)
                    {
                        // Order: EXPANDED is recorded, AudioService is told, currentPlaylist is
                        // replaced and the broadcast is sent, and only then does the optional save
                        // run, so SAVING and SAVED follow EXPANDED.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if(expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            // Broadcasts the Intent to receivers in this app.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save uses the expanded playlist, which is already the current one.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, newPlaylistFilename);
                    }
                    else //expandedPlaylist == null
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                }
                else//no current playlist
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again if its arguments are valid, and ERROR_SAVING if
                // not.
                this.setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    ///////////////////////////////////////////////////////////////////////////////////////
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                // onStartCommand runs on the main thread, so the flags change at once rather than
                // waiting behind queued work in onHandleIntent.
                this.cancelled = true;
                if(this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(this.expander != null)
                    this.expander.cancel();
                // Stopping the service also runs onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // Cancel intents are still handed to IntentService for queuing, and onHandleIntent ignores
        // them.
        return super.onStartCommand(intent, flags, startId);
    }
}

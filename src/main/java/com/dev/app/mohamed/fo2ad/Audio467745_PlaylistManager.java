/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * m_status and in private shared preferences, so the static helpers can check progress from any
 * Context without holding the service. The loaded or expanded playlist is kept in the static
 * m_currentPlaylist, which EXPAND and SAVE take as their input, so a load or setCurrentPlaylist
 * has to come first. Cancel intents are acted on in onStartCommand on the main thread, where they
 * flag the running loader or expander instead of waiting in the queue.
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

public class Audio467745_PlaylistManager extends IntentService {

  private static final String EXTRA = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.";
  
  public static final String EXTRA_STATUS = EXTRA + "STATUS";

  public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

  /**
   * Shared by every instance and caller. A successful load or expand sets it, as does
   * setCurrentPlaylist, and EXPAND and SAVE read it as their input.
   */
  static private Playlist m_currentPlaylist;
  
  public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
  
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
  
  public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
  
  public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
  
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
  
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
  
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
 

  public static final String ACTION_PREFIX = "com.dev.app.mohamed.fo2ad.Audio467745" + ".PlaylistManager.";
  
  
  /**
   * 86,400,000 ms, which is also the maximum age used when a LOAD intent carries no
   * EXTRA_MAX_AGE_MILLISECS.
   */
  public static final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;

  public static final String PLAYLIST_MANAGER_PREFS_NAME = "com.dev.app.mohamed.fo2ad.Audio467745" + ".PlaylistManager";

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile. The
   * static helpers read the copy in preferences instead.
   */
  private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager m_broadcastMgr;

  /**
   * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel work
   * running on the worker thread.
   */
  private volatile Playlist.PlaylistExpander m_expander;
  
  private volatile Playlist.PlaylistLoader m_loader;
  
  /**
   * Set only by a CANCEL intent and never cleared in this class, so it affects every later LOAD
   * and EXPAND handled by the same instance.
   */
  private volatile boolean m_canceled;

  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(final Playlist currentPlaylist) {
    m_currentPlaylist = currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if the
   * stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(final ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    if (null != prefs) {
      if (prefs.contains("STATUS")) {
        final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusString);
      }
    }
    return status;
  }

  static Intent createLoadIntent(final Context context, final String fileNamePath) {
    final Intent loadIntent = new Intent(Audio467745_PlaylistManager.ACTION_LOAD, null, context, Audio467745_PlaylistManager.class);
    loadIntent.putExtra(Audio467745_PlaylistManager.EXTRA_FILENAME, fileNamePath);
    // A maximum age of zero makes loadPlaylist skip the staleness check, so a file of any age is
    // read.
    loadIntent.putExtra(Audio467745_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0 * Audio467745_PlaylistManager.MILLISECS_PER_DAY);
    return loadIntent;
  }

  static Playlist getCurrentPlaylist() {
    return m_currentPlaylist;
  }

  /**
   * These checks go through the persisted status, so they reflect the last setStatus call even
   * after the service instance has stopped.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus statusNow = readStatus(cw);
    return ((statusNow == PlaylistStatus.LOADING) || (statusNow == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus statusNow = readStatus(cw);
    return ((statusNow == PlaylistStatus.SAVING) || (statusNow == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(final ContextWrapper cw) {
    final PlaylistStatus statusNow = readStatus(cw);
    return (statusNow == PlaylistStatus.EXPANDING);
  }

  public Audio467745_PlaylistManager() {
    super("Audio467745_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    m_broadcastMgr = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // savePlaylist reuses m_loader as the writer, so while SAVING the loader is left alone and the
    // save can run to completion.
    if (m_status != PlaylistStatus.SAVING) {
      if ((null != m_loader) && (m_loader.isPending() || m_loader.isRunning())) {
        m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((null != m_expander) && (m_expander.isPending() || m_expander.isRunning())) {
      m_expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (null != intent) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // The status is set before any work, so isLoadingOrExpanding already reports true while
        // the file is being opened.
        setStatus(PlaylistStatus.LOADING);
        final String fileNamePath = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
        if ((null != fileNamePath) && (!"".equals(fileNamePath))) {
          final Playlist loadedPlaylist = loadPlaylist(fileNamePath, maxAgeMillis);
          // A cancel overrides the result: even a playlist that finished loading is dropped, and
          // CANCELLED_LOADING is reported.
          if (m_canceled || ((null != m_loader) && m_loader.isCancelled()) || ((null != m_expander) && m_expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileNamePath, null);
          }
          else {
            if (null != loadedPlaylist) {
              if (null != loadedPlaylist) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending, so a receiver that calls getCurrentPlaylist gets the
                // playlist whose id the broadcast carries.
                m_currentPlaylist = loadedPlaylist;
                broadcast.putExtra(Audio467745_PlaylistManager.EXTRA_FILENAME, fileNamePath);
                broadcast.putExtra(Audio467745_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                m_broadcastMgr.sendBroadcast(broadcast);
              }
            }
            else {
              // For a null result without a cancel, the status loadPlaylist left (for example
              // STALE or NOT_FOUND) goes out as EXTRA_STATUS.
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(Audio467745_PlaylistManager.EXTRA_STATUS, m_status.name());
              broadcast.putExtra(Audio467745_PlaylistManager.EXTRA_FILENAME, fileNamePath);
              m_broadcastMgr.sendBroadcast(broadcast);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileNamePath, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Taken as a local copy, so a setCurrentPlaylist call during the expand does not change
        // the input.
        final Playlist playlistIn = m_currentPlaylist;
        if (null != playlistIn) {
          final String expandedFromId = playlistIn.id;
          Playlist playlistOut = null;
          // Ids of four string-array resources that are handed to expand together as names,
          // titles, descriptions and track types.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String savePath = intent.getStringExtra(EXTRA_FILENAME);
          // A null path still reaches savePlaylist when the flag is true, and savePlaylist then
          // reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(savePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (m_canceled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistIn.id);
            return;
          }
          else {
            if (null != playlistIn) {
              final Resources resources = getResources();
              if (null != resources) {
                // The expander gets id and title here, then the author, image URL, description,
                // category and owner class of the input before expand runs.
                m_expander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.title);
                if (null != m_expander) {
                  final String[] allNames = resources.getStringArray(filesResId);
                  final String[] allTitles = resources.getStringArray(titlesResId);
                  final String[] allDescriptions = resources.getStringArray(descriptionsResId);
                  final String[] allTrackTypes = resources.getStringArray(trackTypesResId);
                  m_expander.author = playlistIn.author;
                  m_expander.imageUrl = playlistIn.imageUrl;
                  m_expander.description = playlistIn.description;
                  m_expander.category = playlistIn.category;
                  m_expander.ownerClassName = playlistIn.ownerClassName;
                  playlistOut = m_expander.expand(allNames, allTitles, allDescriptions, allTrackTypes).build();
                }
              }
            }
          }
          // Checked after expanding, because a cancel from onStartCommand can arrive while expand
          // is running.
          if ((null != m_expander) && m_expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, expandedFromId);
          }
          else {
            if (playlistOut != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told about the new playlist before the broadcast and before any
              // save.
              AudioService.onPlaylistExpanded(playlistOut);
              if (null != playlistOut) {
                final Intent broadcast = new Intent();
                broadcast.setAction(Audio467745_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                m_currentPlaylist = playlistOut;
                broadcast.putExtra(Audio467745_PlaylistManager.EXTRA_PLAYLIST_ID, playlistOut.id);
                m_broadcastMgr.sendBroadcast(broadcast);
              }
              if (saveAfterExpanding) {
                savePlaylist(playlistOut, savePath);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, expandedFromId);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever m_currentPlaylist holds; a null playlist or path ends in an ERROR_SAVING
        // broadcast from savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlistIn = m_currentPlaylist;
        final String fileNamePath = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlistIn, fileNamePath);
      }
      else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread as soon as the intent is delivered, whereas onHandleIntent would see
    // the cancel only after the current job ends.
    if ((null != intent) && (Audio467745_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
      m_canceled = true;
      if (null != m_loader) {
        m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (null != m_expander) {
        m_expander.cancel();
      }
      // stopSelf leads to onDestroy, which cancels again any loader or expander still pending or
      // running. The intent is still passed to the superclass and queued.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(final String fileNamePath, final long maxAgeMillis) {
    Playlist playlist = null;
    m_loader = new Playlist.PlaylistLoader();
    if (null != m_loader) {
      try {
        // The start time is taken before open, so time spent opening does not add to the file's
        // age.
        final long startTimeMillis = System.currentTimeMillis();
        m_loader.open(this, fileNamePath);
        if (!m_loader.isCancelled() && !m_loader.hasFailed()) {
          final long lastWriteMillis = m_loader.timestamp;
          final long deltaMillis = startTimeMillis - lastWriteMillis;
          // A future timestamp also counts as stale. Example: with a one-day limit, a file written
          // two days earlier gives a delta of 172,800,000 ms, which is over 86,400,000, so the
          // result is STALE and a null playlist.
          if ((maxAgeMillis > 0L) && ((deltaMillis < 0L) || (deltaMillis > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = m_loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlistIn, final String fileNamePath) {
    if ((playlistIn != null) && (fileNamePath != null) && (!"".equals(fileNamePath))) {
      setStatus(PlaylistStatus.SAVING);
      // The writer replaces m_loader, which is why onDestroy skips cancelling the loader while the
      // status is SAVING.
      m_loader = new Playlist.PlaylistLoader(playlistIn);
      if (null != m_loader) {
        try {
          m_loader.save(this, fileNamePath);
          setStatus(PlaylistStatus.SAVED);
          final Intent broadcast = new Intent();
          broadcast.setAction(Audio467745_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(Audio467745_PlaylistManager.EXTRA_FILENAME, fileNamePath);
          m_broadcastMgr.sendBroadcast(broadcast);
        }
        catch (final IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileNamePath, null);
        }
      }
    }
    else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileNamePath, null);
    }
  }

  private void setStatus(final PlaylistStatus status) {
    m_status = status;
    final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    if (null != prefs) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so readStatus elsewhere sees the new status before the next
        // broadcast goes out.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status so receivers can tell a cancel from a failure; the file name and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(final String fileNamePath, final String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(Audio467745_PlaylistManager.EXTRA_STATUS, m_status.name());
    if (null != fileNamePath) {
      broadcast.putExtra(Audio467745_PlaylistManager.EXTRA_FILENAME, fileNamePath);
    }
    if (null != playlistId) {
      broadcast.putExtra(Audio467745_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    m_broadcastMgr.sendBroadcast(broadcast);
  }
}

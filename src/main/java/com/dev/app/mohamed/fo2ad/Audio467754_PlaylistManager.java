/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Progress is kept as a PlaylistStatus in a field and also in private
 * SharedPreferences, so other components can query it through readStatus and the is… helpers. LOAD
 * reads a file through Playlist.PlaylistLoader and, if the file is fresh enough, stores the result
 * in the static loadedPlaylist. EXPAND takes that static playlist, adds tracks from string-array
 * resources through Playlist.PlaylistExpander, replaces loadedPlaylist and can then save it. SAVE
 * writes loadedPlaylist to a file, so EXPAND and SAVE depend on an earlier load or
 * setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, which sets flags
 * that the worker thread checks after each step.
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

public class Audio467754_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD = "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.action.CANCEL";
  private static final String EXTRA_FILENAME = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_TITLES_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILES_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Common prefix of every broadcast action. With its trailing dot removed it also becomes the
   * preferences file name.
   */
  private static final String ACTION_PREFIX = "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.";
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String EXTRA_STATUS = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Derived from ACTION_PREFIX so that setStatus and readStatus both use the same preferences
   * file.
   */
  private static final String PREFERENCES_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  private static final String PERSISTED_STATUS = "STATUS";

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects as
   * cancelled while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Only ever set to true. Once CANCEL arrives, any later LOAD, or EXPAND with a loaded playlist,
   * handled by this same instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Holds the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;
  /**
   * Static so it outlives a single service instance for as long as the process lives, letting a
   * later EXPAND or SAVE use what an earlier LOAD produced.
   */
  private static Playlist loadedPlaylist = null;

  public Audio467754_PlaylistManager() {
    super(Audio467754_PlaylistManager.class.getSimpleName());
  }

  /**
   * A max age of 0 makes loadPlaylist skip the age check, so any readable file is accepted. A LOAD
   * intent without this extra would instead default to one day.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio467754_PlaylistManager.class);
    serviceIntent.putExtra(EXTRA_FILENAME, filename);
    serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return serviceIntent;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing has been persisted yet. Enum.valueOf throws if the stored string
   * is not a constant name, but setStatus only ever stores status.name().
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(PERSISTED_STATUS))
        result = PlaylistStatus.valueOf(preferences.getString(PERSISTED_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * These helpers read the persisted status rather than the field, so callers need no reference to
   * a running service instance.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(Audio467754_PlaylistManager.this);
  }

  @Override
  public void onDestroy() {
    // If saving a playlist, just let it finish. In all other state cases, cancel the associated
    // operations.
    if (status == PlaylistStatus.SAVING || loader == null || ! (loader.isPending() || loader.isRunning())) {
      // Nothing to do here.
    } else {
      // Reached only when the status is not SAVING and the loader is pending or running.
      // savePlaylist reuses this same loader field for the writer, which is why the status has to
      // be checked before flagging it.
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // Unlike the loader, the expander is cancelled whatever the status is.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // IntentService hands intents to this method one at a time on its worker thread, so LOAD,
    // EXPAND and SAVE never overlap within one instance.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Persisted first so that isLoadingOrExpanding reports true for the whole read.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The fallback is 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when the intent
        // lacks the extra.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

        // A null filename reaches broadcastError as null, so that error broadcast carries no
        // EXTRA_FILENAME.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation wins even over a successfully read playlist: loadedPlaylist is left
          // unchanged, and a FRESH status set by loadPlaylist is overwritten.
          if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast, so receivers that call getCurrentPlaylist() see the new
              // playlist.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, still
            // LOADING when the loader failed without an IOException, or FRESH if the read gave no
            // playlist.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A playlist may be loaded by a background load task or by an earlier expansion task.
        // In both cases it's found statically and we can proceed regardless of who loaded it.
        final Playlist fromPlaylist = loadedPlaylist;
        final String toPlaylistId;
        final Playlist expandedPlaylist;
        final String[] tracks;
        final String[] titles;
        final String[] descriptions;
        final String[] trackTypes;
        final String filename;
        final boolean saveAfterExpansion;

        if (fromPlaylist != null) {
          toPlaylistId = fromPlaylist.id;
          final Resources resources = getResources();
          // All four IDs are needed. A missing extra yields 0, which is not a valid resource ID,
          // and getStringArray then throws.
          final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving. A null filename passes this check, so savePlaylist
          // is called and rejects it with ERROR_SAVING.
          saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Checked before any resources are read. The early return skips the cancellation check
          // after expansion, and the broadcast carries only the source playlist's ID.
          if (cancelled) {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String) null, fromPlaylist.id);
            return;
          } else if (fromPlaylist == null || resources == null) {
            // With no resources, expandedPlaylist stays null and the flow falls through to
            // ERROR_EXPANDING below.
            expandedPlaylist = null;
          } else {
            // Assigned to the field before expand runs, so onStartCommand or onDestroy can cancel
            // it partway through. The metadata copied next carries description, image, author,
            // category and owner over to the new playlist.
            expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
            if (expander == null) {
              expandedPlaylist = null;
            } else {
              tracks = resources.getStringArray(tracksResId);
              titles = resources.getStringArray(titlesResId);
              descriptions = resources.getStringArray(descriptionsResId);
              trackTypes = resources.getStringArray(trackTypesResId);
              expander.description = fromPlaylist.description;
              expander.imageUrl = fromPlaylist.imageUrl;
              expander.author = fromPlaylist.author;
              expander.category = fromPlaylist.category;
              expander.ownerClassName = fromPlaylist.ownerClassName;
              // The four arrays are passed in the order tracks, titles, descriptions, track types.
              expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String) null, (String) null);
          return;
        }
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String) null, toPlaylistId);
        } else {
          if (expandedPlaylist != null) {
            // AudioService is notified before the broadcast goes out.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before sending, as in the load path, so receivers and later EXPAND or
              // SAVE intents see the expanded playlist.
              loadedPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Runs on the same worker thread after the broadcast, moving the status from EXPANDED
            // through SAVING to SAVED or ERROR_SAVING.
            if (saveAfterExpansion) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String) null, toPlaylistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever loadedPlaylist currently holds. Before any load or setCurrentPlaylist it
        // is null, and savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
      // while another intent is still being handled. The CANCEL intent itself still goes to super
      // and reaches onHandleIntent, where it is ignored.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf with no start ID stops the service even if other starts are pending, which
        // leads to onDestroy.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null when the loader is cancelled or has failed, when the file is stale, missing or
   * unreadable. Only the stale, missing and IO-error paths set a status at the end.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    PlaylistStatus newStatus = null;
    final long loadStartedTimeMillisecs;
    long modificationTimeMillisecs = 0;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        loadStartedTimeMillisecs = System.currentTimeMillis();
        loader.open(this, filename);
        // If there was no IOException but failed or cancelled, quit silently.
        if (loader.isCancelled() || loader.hasFailed()) {
          playlist = null;
        } else {
          modificationTimeMillisecs = loader.timestamp;
          // Example: loading starts at 100,000 ms and the file timestamp is 40,000, giving an age
          // of 60,000. That is accepted under the one-day default but STALE with a max age of
          // 30,000. A timestamp later than the start gives a negative age, which also counts as
          // STALE whenever a limit is set.
          final long playlistAgeMillisecs = loadStartedTimeMillisecs - modificationTimeMillisecs;

          // If max age is defined and exceeded, return null.
          if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
            playlist = null;
            newStatus = PlaylistStatus.STALE;
          } else {
            playlist = loader.readPlaylist(this);
            // Success sets FRESH directly; newStatus stays null, so nothing overrides it below.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (final FileNotFoundException e) {
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (final IOException e) {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
    }
    if (newStatus != null) {
      setStatus(newStatus);
    }
    return playlist;
  }

  /**
   * Should be called from background thread.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, or a null or empty filename, fails without touching the loader.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // This overwrites the loader field, which is why onDestroy checks for SAVING before marking
      // the loader cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        // Should never happen.
      } else {
        try {
          loader.save(this, filename);
          // SAVED is set only after save returns without an exception.
          setStatus(PlaylistStatus.SAVED);

          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        } catch (final IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Every caller runs on the worker thread, so commit's synchronous disk write happens off the
   * main thread, and the persisted status is in place before the following broadcast.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PERSISTED_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS comes from the current status, so each caller sets the error or cancel status
   * first. The filename and playlist ID extras are added only when they are non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load opens the playlist file and rejects it as
 * stale when it is older than the allowed age. Otherwise it reads the file into the static current
 * playlist. An expand builds a new playlist from the current one plus four string-array resources,
 * and it can save the result afterwards. Every step writes its status to shared preferences, where
 * the static helpers read it back for other components. A cancel intent is handled on the main
 * thread, so it reaches the running loader or expander without waiting in the queue.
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

public class Audio467751_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the persisted status; readStatus and setStatus must
	 * use the same name.
	 */
	private static final String PREFS_KEY = "com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager";
	
	private static final String ACTION_PREFIX = "com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.";
	
	private static final String STATUS_KEY = "STATUS";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_FILENAME = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_TITLES_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_FILES_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_MAX_AGE = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so it outlives each service instance. Load and expand replace it, and save and
	 * expand read it, so an expand or save needs an earlier successful load or a
	 * setCurrentPlaylist call.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * It is never reset, so once set it holds for the rest of this instance.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read it to report which
	 * outcome occurred.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is read
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
				Audio467751_PlaylistManager.class);
		
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return serviceIntent;
	}
	
	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public Audio467751_PlaylistManager() {
		super(Audio467751_PlaylistManager.class.getSimpleName());
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled while open is
		// still running.
		Playlist.PlaylistLoader loader = playlistLoader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				final long startLoadTime = System.currentTimeMillis();
	
				playlistLoader.open(this, filename);
				
				// open can end cancelled or failed without throwing; the status is then left
				// unchanged and null is returned.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return playlist;
				}
				
				// Age of the file when loading began. For example, a start of 10,000 and a
				// timestamp of 4,000 give 6,000 ms, which is stale under a 5,000 ms limit. A
				// negative age, from a timestamp later than the start, also counts as stale.
				final long loadTime = startLoadTime - playlistLoader.timestamp;
				
				if (maxAgeMillis > 0 && (loadTime < 0 || loadTime > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears of the playlist before onHandleIntent makes it current
					// and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none has been written yet.
	 * valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		
		return result;

	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;

		// Only LOADING and EXPANDING give true; every other status, UNKNOWN included, falls
		// through to false.
		switch(readStatus(context)) {
		case LOADING:
		case EXPANDING:
			result = true;
		}

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;

		switch(readStatus(context)) {
		case SAVING:
		case EXPANDING:
			result = true;
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A load is marked cancelled only while its loader
		// is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Status goes to LOADING before any work, so readers of the preferences see the
				// load as started.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day, used only when the intent has no max-age extra;
				// createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and not made current.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(playlist);
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null playlist with no cancellation means stale, not found, an I/O
						// error or a loader failure. The status extra tells which; it stays
						// LOADING when the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever playlist is current. savePlaylist reports ERROR_SAVING when there
				// is none or the filename is null or empty.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = loadedPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;

				// Expanding needs a current playlist, normally from an earlier load; without one
				// it fails at once.
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError((String) null, (String) null);
					
					return;
				}
				
				// Each resource id defaults to 0 when its extra is missing, and getStringArray
				// cannot resolve 0, so callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this check. With the save extra set, the expanded
				// playlist still goes to savePlaylist, which then reports ERROR_SAVING.
				boolean saveIt = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					
					if (resources != null) {
						// Kept in the field so a cancel or onDestroy can stop expand while it
						// runs.
						playlistExpander =
								new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Copies the source playlist's descriptive fields so the expanded
							// playlist keeps them.
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.ownerClassName = playlist.ownerClassName;
							
							newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// A cancel during expand wins over its result, and the new playlist is discarded.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(newPlaylist);
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
						
						// Saving comes after the EXPANDED broadcast, so receivers learn of the new
						// playlist before any SAVED or error broadcast.
						if (saveIt) {
							savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * On success the status becomes SAVED and BROADCAST_SAVED carries the filename. A null
	 * playlist, a null or empty filename, or an IOException from save all end as ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean isFilenameOk = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			Intent broadcastIntent = null;
			
			isFilenameOk = true;
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field makes a later cancel or onDestroy act on this save's
			// loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastIntent = new Intent();
					
					if (broadcastIntent != null) {
						broadcastIntent.setAction(BROADCAST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} catch (IOException e) {
					e.printStackTrace();
					
					isFilenameOk = false;
				}
			} else {
				return;
			}
		}
		
		if (!isFilenameOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	// Keeps the status in memory and persists it so other components can query it
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(STATUS_KEY, _status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
		// takes effect at once. super still queues the intent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

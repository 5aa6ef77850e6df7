/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The status is kept in a field and also written to
 * shared preferences, so the static helpers can read it from other components without a service
 * instance. The static currentPlaylist carries results between requests. A successful LOAD sets
 * it, and EXPAND and SAVE then read it, so EXPAND fails with ERROR_EXPANDING unless an earlier
 * load or expand has filled it. CANCEL takes effect in onStartCommand on the main thread, because
 * the worker thread may be busy with an earlier intent.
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

public class Audio467760_PlaylistManager extends IntentService {

	/**
	 * Without its trailing dot, this prefix is also the shared preferences file name in readStatus
	 * and setStatus, so the two must derive it the same way.
	 */
	private final static String ACTION_PREFIX = "com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private final static String EXTRA_PREFIX = "com.dev.app.mohamed.fo2ad.PlaylistManager.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Parsed with Long.parseLong only when a LOAD intent has no max-age extra: 24 × 60 × 60 × 1000
	 * = 86400000 ms.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS_DEFAULT_VALUE = "86400000";
	// default age = one day in milliseconds


	private final static String PREFERENCE_STATUS = "STATUS";

	/**
	 * Static so it outlives a single service instance; replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * broadcastError and the NOT_LOADED broadcast send this value, so setStatus must run before
	 * them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after one CANCEL every later LOAD or EXPAND in this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;


	/**
	 * Constructor
	 *
	 */
	public Audio467760_PlaylistManager() {
		super("Audio467760_PlaylistManager");
	}

	/**
	 * Create and return an Intent with the LOAD action
	 *
	 * @param packageContext
	 * @param filename the filename of the playlist to load
	 * @return the Intent with its values already set
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		// Explicit component intent, so it reaches this service even though the action string is
		// private to it.
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio467760_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		// 0 milliseconds means that the last modified time should be ignored
		return intent;
	}

	/**
	 * Load the playlist from the specified file, provided the age of the file is not
	 * greater than the specifed maxAge.  In the event of faiure, the playlist will be null and the
	 * status will be set accordingly.
	 *
	 * @param filename the filename where the playlist is located
	 * @param maxAge the maximum age (in milliseconds) of the file
	 * @return the Playlist object that was loaded, or null if there was no playlist loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null on every path except a fresh, readable file.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status;
			try {
				long now = System.currentTimeMillis();
				// A FileNotFoundException thrown by this open skips the checks below and leaves
				// NOT_FOUND as the status.
				loader.open(this, filename);
				// No setStatus here, so the status stays LOADING; onHandleIntent then detects a
				// cancelled loader and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or aborted - leave status unchanged
					return playlist;
				} else {
					// Example: a file written 10 hours ago gives age 36000000, which is below
					// 86400000, so it is read; a negative age, with the timestamp later than now,
					// also counts as stale.
					long age = now - loader.timestamp; // milliseconds
					// a maxAge of 0 disables the age check
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the two catch blocks, each of which assigns the local status.
			setStatus(status);
		}

		return playlist;
	}


	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCE_STATUS)) {
				String statusName = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return Audio467760_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Save the specified playlist to the specified filename.
	 *
	 * @param playlist the Playlist to be saved
	 * @param filename the filename where the playlist is to be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is passed on to broadcastError, which then leaves out the filename
		// extra.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing loader lets onDestroy see it, but onDestroy leaves it alone while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Update the status, both internally and in the shared prefs.
	 *
	 * @param status the PlaylistStatus to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				// commit writes synchronously, so readStatus callers see the new value once this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status the caller set just before this call, for example ERROR_SAVING
		// or CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, so it must exist before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running; only a pending or running load is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always puts 0, which turns the age check off, so this one-day
				// default applies only to intents built elsewhere.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Long.parseLong(EXTRA_MAX_AGE_MILLISECS_DEFAULT_VALUE));
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// The cancel checks come before the success check, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist was read. The expander may be left over
				// from an earlier EXPAND.
				if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					Intent intentBcast = new Intent();
					intentBcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					intentBcast.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
					// the loader failed without being cancelled.
					intentBcast.putExtra(EXTRA_STATUS, status.name());
					intentBcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentBcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypeResId = 0;
				String filename = null;
				Playlist playlist = null;
				// Local copy, so the static field can change later without affecting this request.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlistToExpand.id;
				// Any missing id extra stays 0, and getStringArray below throws
				// Resources.NotFoundException for id 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
				trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypeResId);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename disables saving here; a null filename still lets
				// savePlaylist run, and it then fails with ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistToExpand.id);
					return;
				} else {
					if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.description = playlistToExpand.description;
								expander.category = playlistToExpand.category;
								expander.ownerClassName = playlistToExpand.ownerClassName;
								// Metadata is copied onto the expander before expand, so the built
								// playlist keeps the source playlist's author, image, description,
								// category and owner.
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent intentBcast = new Intent();
						intentBcast.setAction(ACTION_PLAYLIST_EXPANDED);
						intentBcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						intentBcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentBcast);
					}
					// The save runs after the EXPANDED broadcast, so listeners see EXPANDED first
					// and SAVED or an error afterwards.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, and sets ERROR_SAVING
				// if currentPlaylist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				;  // no-op - cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before super queues the intent, so the cancel reaches work
		// already in progress. stopSelf without a start id ends the service and triggers
		// onDestroy, and the queued CANCEL intent is then a no-op.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

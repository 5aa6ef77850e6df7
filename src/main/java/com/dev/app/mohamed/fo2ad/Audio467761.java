/*
 * Shows a list of audio tracks and drives their playback through a bound audio service. Play,
 * pause, stop, previous and next are sent to the service as intents, and the service's state is
 * read back to update the seek bar, the time labels and the play and pause buttons. A second bound
 * service handles cached downloads; once it connects, a background task reconciles each playlist
 * item's cache record with the files on disk and with the track the service is playing. The
 * playlist is either built directly from resource arrays or, when it is expandable, loaded,
 * expanded and saved by a separate playlist manager service that reports back through local
 * broadcasts. Shuffle and repeat modes are kept in shared preferences and copied onto both this
 * playlist and the service's. Connections and receivers are set up in onStart and released in
 * onStop.
 */
package com.dev.app.mohamed.fo2ad;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the control strip's buttons and receives the adapter's row clicks and long
 * clicks. onItemClick plays the tapped row. onCreateContextMenu builds a per-row menu whose group
 * ids onContextItemSelected dispatches on.
 */
public class Audio467761 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener
{
	private static boolean defaultEnabled = true;
	/**
	 * -1 means the name id has not been looked up yet. onCreate fills it once, and the share paths
	 * use it for their fallback text.
	 */
	int appNameId = -1;
	/**
	 * Holds the pending sound type across the permission dialog, the system permission prompt and
	 * the write-settings screen: 1 ringtone, 2 notification, 3 alarm. -1 means nothing is pending,
	 * and every exit path resets it together with pendingItemIndex.
	 */
	private int permissionRequestCode = -1;
	/**
	 * The playlist row that the pending sound request applies to; -1 when nothing is pending.
	 */
	private int pendingItemIndex = -1;
	@SuppressWarnings("unused")
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so rapid shuffle or repeat toggles replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Tint for the main controls and time labels. applyThemeColors overwrites it, and the shuffle
	 * and repeat indicators read it to show an active mode.
	 */
	private int primaryTint = (int) 0xDFFFFFFF;
	/**
	 * Dimmer tint for indicators in their inactive state; applyThemeColors derives it from
	 * primaryTint.
	 */
	private int secondaryTint = (int) 0xDFFFFFFF;
	/**
	 * Set from the toolbar swatch and used as the background of the control strip.
	 */
	private int toolbarColor;



	/**
	 * True only between onServiceConnected and a disconnect or onStop. Code that needs the service
	 * also checks audioService itself.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice while a connection is
	 * still pending. onStop unbinds on this flag rather than serviceBound, because a bind may not
	 * have connected yet.
	 */
	private boolean serviceBinding = false;
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder hands out the service through a reference whose get() may give null. For
			// that reason the steps below test audioService before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Refreshes the controls from the service before any autoplay below changes what the
			// service is doing.
			updatePlayerUi();

			// If the service is paused on this playlist, the time label starts blinking to show
			// the paused state.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (titleBlinker != null) titleBlinker.start();
				}
			}

			// If service has never had a playlist, give it one.
			// If the service already has the same playlist we do, use that one, since it is current.

			if (playlist != null && audioService != null)
			{
				// A missing service playlist is treated as size 0, so it falls into the branch
				// that hands this activity's playlist over.
				Playlist p = audioService.getPlaylist();
				final int size = p == null ? 0 : p.size();
				// The service has no tracks yet, so it takes this playlist without starting
				// playback.
				if (size == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(p))
				{
					// The service already plays a matching playlist, so this activity adopts the
					// service's instance. Index and state changes made by the service then show in
					// the list, and the adapter is pointed at the same object.
					playlist = p;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
					if (adapter != null) adapter.setPlaylist(p);
				}
			
				// A track requested through the AutoPlayTrack extra wins over autoPlayOnStart.
				// Both flags are cleared, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					playTrack(0);
					autoPlayOnStart = false;
				}
			}

			// The indicators always show the saved preference modes, not whatever the service
			// playlist happens to carry.
			updateShuffleIndicator(getSavedPlaylistMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};



	private boolean cacheBound = false;
	/**
	 * Binding to the cache service starts the cache reconciliation for this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Sets the current cache filename and then passes the activity-specific cache file
			// name to mergeAndDelete, in that order.
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio467761_cache.dat");
			// A new task is created on every connect, because an AsyncTask runs only once. Its
			// activity field is set before execute, since doInBackground reads the playlist and
			// both services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio467761.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Clears the pending playlist task along with the bound flag.
			pendingPlaylistTask = null;
		}
	};
	/**
	 * Null until the cache connection completes. Several context-menu actions fall back to
	 * starting the cache service with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * The running reconciliation task; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * A non-null receiver means it is registered. onStart registers each receiver only when its
	 * field is null, and onStop unregisters it and nulls the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each tick shows or hides the current-time label, then flips titleVisible, so the label
	 * alternates between visible and invisible. It starts when playback pauses and stops through
	 * stopTitleBlink.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (titleVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					titleVisible = !titleVisible;
				}
			}
		});

	private boolean titleVisible = false;

	/**
	 * Stops the blinking and forces the label visible, so it is never left hidden mid-blink.
	 * Nothing happens if the label has not been looked up yet.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created with the activity on the main thread. Dialog work from track-info callbacks is
	 * posted here so it runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshes the seek bar and current-time label, then reschedules itself one second later only
	 * while the service is playing. Pausing or stopping ends the chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getPosition();

				// A position of -1 means the service has no position; the label then shows 0:00.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				// Posting through the seek bar runs the next tick on the UI thread.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Set by the playback connection and cleared in onDestroy.
	 */
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Rotation of the default display as read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Row index from the AutoPlayTrack intent extra; -1 means nothing to autoplay. It is consumed
	 * by whichever comes first, the service connection or refreshPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;
	/**
	 * onCreate sets this to false, so in this activity only the AutoPlayTrack extra leads to
	 * autoplay.
	 */
	private boolean autoPlayOnStart;

	// Extras for Playlist Manager

	private boolean playlistExpandable;
	/**
	 * Set true when the instance is retained across a configuration change and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Null when the options menu has not been created yet or the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was requested before the menu item existed.
	 * onCreateOptionsMenu starts it once the item is there, and the flag survives recreation
	 * through the saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * True only for expandable playlists; the refresh menu item is kept only while this is set.
	 */
	private boolean refreshNeeded;

	/**
	 * This activity's playlist. It may be replaced by the service's matching instance or by the
	 * one the playlist manager reports.
	 */
	private Playlist playlist;

	/**
	 * The literal is lowercased, so this always returns audio_event. Every caller discards the
	 * result.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * whichSound is both the sound type code and the request code, so onRequestPermissionsResult
	 * can tell which sound to set. The code and row are stored first because the dialog and system
	 * callbacks return later.
	 */
	private void requestSetSoundPermission(int whichSound, int item)
	{
		permissionRequestCode = whichSound;
		pendingItemIndex = item;

		// With the storage permission already granted, the sound is set at once; otherwise the
		// permission is requested.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale should be shown, a confirm dialog explains the
			// request before the system prompt appears.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code rather than the parameter, since this runs
								// later from the dialog.
								ActivityCompat.requestPermissions(Audio467761.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any button other than OK, drops the pending request.
								permissionRequestCode = -1;
								pendingItemIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener,
					cancelListener);
			}
			else
			{
				// The system prompt is shown directly; its result arrives in
				// onRequestPermissionsResult with requestCode equal to whichSound.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					whichSound);
			}
		}
		else
		{
			// Codes 1 to 3 map to ringtone, notification and alarm. Any other value sets nothing,
			// but the pending state is still cleared below.
			switch (whichSound)
			{
				case 1:
					setAsSound(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(item, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist file, passing the maximum
	 * age in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast; the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.action.LOAD",
			null, this, Audio467761_PlaylistManager.class);
		intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME",
			"Audio467761_playlist.json");
		intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Back or an
	 * outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible whenever both buttons exist. Both views are looked
	 * up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Playback of some other playlist counts as not playing here, so this list shows the play
		// button.
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when url is non-null and differs from the last recorded bad URL. While lastBadHtml is
	 * null, every non-null url counts as changed. The progress dialog uses this to decide whether
	 * to fetch live-stream metadata.
	 */
	private boolean isHtmlChanged(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Needs the cache service bound and a non-empty path, then checks whether the file exists at
	 * the service's cache location for that path. CacheSyncTask calls this from its background
	 * thread.
	 */
	private boolean hasCachedFile(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * These views are looked up lazily and cached. onStop nulls titleView and seekBar, and
	 * playTrack nulls titleView so that updatePlayerUi takes the title from the service again.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Mirrors the text last set on the title view, even when the view was not found, and is saved
	 * in instance state. Equal to the no_track string, it marks that nothing is playing.
	 */
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Looks the view up on first use; no-op if the layout has no current-time label.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Example: title Song, album Best, no artist, year 2001 gives Song (Best, 2001). With only an
	 * artist it gives Song (Artist). For streams, the URI follows after a space.
	 */
	private String buildListeningText(AudioItem item)
	{
		String s = "";

		if (item != null)
		{
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			String url = item.uri;

			// With no title, the URI alone is used. With neither, s stays empty.
			if (title != null && title.length() > 0)
			{
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				s = title;

				// The parentheses appear only when at least one of album, artist or year is
				// non-empty.
				if (hasAlbum || hasArtist || hasYear)
				{
					s += " (";

					if (hasAlbum)
					{
						s += album;

						if (hasArtist)
						{
							s += ", " + artist;
						}

						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasArtist)
					{
						s += artist;

						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasYear)
					{
						s += year;
					}

					s += ")";
				}

				// The stream URI is appended only in the titled branch; untitled items already
				// show their URI.
				if (item.isStream())
				{
					if (s.length() > 0)
						s += " ";

					s += url;
				}
			}
			else if (url != null && url.length() > 0)
			{
				s = item.uri;
			}
		}

		// The result is always passed through the listening_to format, even when s is empty.
		s = getString(R.string.listening_to, s);

		return s;
	}

	/**
	 * Marks the row current on this playlist, then, if the adapter has that row and the service is
	 * bound, hands the playlist to the service and sends a play intent with TRACK_INDEX. Without a
	 * service or adapter item, only the current index changes.
	 */
	private void playTrack(int item)
	{
		PlaylistAdapter a;
		AudioItem ai;

		if (playlist != null)
		{
			// The index is updated even without a service, so a later press on Play starts from
			// this row.
			playlist.setCurrentIndex(item);
		}

		// The item comes from the adapter, so item must be an adapter position that lines up with
		// the playlist index.
		a = (PlaylistAdapter) recyclerView.getAdapter();

		ai = a != null ? a.getItem(item) : null;

		// startService keeps the service running beyond this binding, so playback can continue
		// after the activity unbinds in onStop.
		if (ai != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", item);
			startService(intent);

			// Nulling the cached title view makes updatePlayerUi take the title from the service's
			// now-playing text.
			titleView = null;

			// The play intent itself is used for binding when the service is not bound yet.
			// onServiceConnected then refreshes the UI instead of the else branch here.
			if (! serviceBound)
			{
				serviceBinding = true;
				bindService(
					intent,
					playbackConnection,
					Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	/**
	 * statusText is recorded before the view lookup, so saved state keeps the title even when the
	 * view is missing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Turns a RingtoneManager type into its user-facing name for toasts. Any other type throws
	 * IllegalArgumentException; setAsSound passes only the three types handled here.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds a playlist expander with the saved shuffle and repeat modes and registers it as the
	 * manager's current playlist. It then sends an EXPAND intent carrying the four resource array
	 * ids and the JSON file name, with save-after-expanding set. The outcome arrives as
	 * PLAYLIST_EXPANDED or as an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio467761_PlaylistManager.class);
		// The key and owner match those used by the direct build in onCreate.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio467761/playlist_895959_532887_467761";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedPlaylistMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The playlist is registered with the manager before the EXPAND intent is sent below.
		Audio467761_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio467761_track_files);
		intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio467761_track_titles);
		intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio467761_track_descriptions);
		intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio467761_track_types);
		intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME",
			"Audio467761_playlist.json");
		intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter, with this activity as all three listeners; later calls
	 * only swap the playlist. The scroll position saved by saveListPosition is restored. Then any
	 * pending autoplay is used, but only if the service is stopped, or paused on a different
	 * playlist, so ongoing playback is never interrupted.
	 */
	private void refreshPlaylistAdapter()
	{
		int index;
		PlaylistAdapter a;

		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio467761));
		}
		else
		{
			a = (PlaylistAdapter) recyclerView.getAdapter();

			if (a != null)
				a.setPlaylist(playlist);
		}

		// listIndex comes from the activity's own preferences, written by saveListPosition; 0 when
		// none was saved.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			index = sp.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Without a bound service the autoplay flags are kept, and onServiceConnected uses them
		// instead.
		if (playlist == null || audioService == null) return;

		if (autoPlayTrack >= 0)
		{
			boolean samePlaylist =
				playlist.matches((audioService.getPlaylist()));

			// Example: paused on another list, samePlaylist is false, so the requested track
			// plays. Paused on this list, nothing is started. In both cases the flags are cleared.
			if (audioService.isStopped() ||
				(audioService.isPaused() && !samePlaylist))
			{
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
			autoPlayOnStart = false;
		}
		else if (autoPlayOnStart)
		{
			boolean samePlaylist =
				playlist.matches((audioService.getPlaylist()));

			if (audioService.isStopped() ||
				(audioService.isPaused() && !samePlaylist))
			{
				playTrack(0);
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * A named preferences file rather than getPreferences, so the shuffle and repeat modes live in
	 * this file. The list position is stored in the activity's own preferences instead.
	 */
	private SharedPreferences getActivityPrefs()
	{
		return getSharedPreferences(
			"com.dev.app.mohamed.fo2ad.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved repeat mode, with OFF when none is saved.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sp = getActivityPrefs();

		if (sp != null)
		{
			// getString returns the default when the key is missing, so valueOf receives a name
			// whenever sp exists. A stored name that is no RepeatMode constant makes valueOf
			// throw.
			String name = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		// This chain runs only when no preferences object was returned: playlist first, then the
		// service, then OFF.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same as getSavedRepeatMode, for the shuffle mode under PLAYLIST_MODE, with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getSavedPlaylistMode()	{
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences sp = getActivityPrefs();

		if (sp != null)
		{
			String name = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			playlistMode = Playlist.ShuffleMode.valueOf(name);
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Saves the first fully visible row for refreshPlaylistAdapter to scroll back to, together
	 * with this playlist's playback state name and current index. commit writes synchronously
	 * before returning.
	 */
	private void saveListPosition()
{
	int firstPos;
	SharedPreferences.Editor editor;
	SharedPreferences sp;

	if (layoutManager != null)
	{
		firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, for example with an empty list or no fully visible row, is saved as row 0.
		if (firstPos == RecyclerView.NO_POSITION) firstPos = 0;

		sp = getPreferences(Context.MODE_PRIVATE);

		if (sp != null)
		{
			editor = sp.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstPos);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}
}

	/**
	 * False when either the service or the playlist is missing. Otherwise matches on the service's
	 * playlist decides, so an instance other than this one can still count as current.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isCurrent = (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()));

		return isCurrent;
	}

	/**
	 * From API 23 (M) the write-settings permission is checked through Settings.System.canWrite.
	 * Earlier versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager
	 * counts as having one. This decides whether the ringtone menu entry appears and whether a
	 * ringtone may be set.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager tm = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);

		// Example: a tablet reporting PHONE_TYPE_NONE gives false.
		boolean hasCellular = (tm == null || tm.getPhoneType() !=
			TelephonyManager.PHONE_TYPE_NONE);

		return hasCellular;
	}

	/**
	 * Each failed check shows a toast and returns without starting anything. Only when storage is
	 * mounted, the row exists, the source is not live and, for ringtones, a phone exists does
	 * SetRingtoneService receive the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int item, final int sound)
	{
		//Check if external storage is writable
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(sound)),
				Toast.LENGTH_LONG)
				.show();
			return;
		}

		if (playlist != null)
		{
			AudioItem ap = playlist.isValidIndex(item) ? playlist.getItem(item) : null;

			if (ap != null)
			{
				// Live sources are refused.
				if (ap.source.isLive())
				{
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(sound)),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Only ringtones need a phone; notification and alarm sounds pass this check
				// without one.
				if (!hasCellularPhone() && sound == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtone = new Intent(this, SetRingtoneService.class);
				setRingtone.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_ITEM", ap);
				setRingtone.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtone.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_TYPE", sound);
				startService(setRingtone);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Refreshes the whole control strip. The seek bar is looked up again on each call, and nothing
	 * happens without it. While the service plays this playlist, duration, position, labels, the
	 * one-second updater and the drag listener are set up; otherwise everything is reset to the
	 * no-track state.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) return;

		if (audioService != null && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);

			// Duration and position are read only once the player is prepared; before that the bar
			// stays at 0.
			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when the view is not cached, no status is recorded,
				// or the status is the no_track placeholder. Any other text already shown, such as
				// a broadcast error message, is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				// Example: position 65000 is passed to TimeFormatter.format for the label; -1
				// shows 0:00 with the bar at 0.
				int pos = audioService.getPosition();
				String text;
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					text = TimeFormatter.format(pos);
				}
				else
				{
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);

				// A duration of -1 shows 0:00 as the total.
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				// Starts the per-second refresh only while audio is playing; the updater stops
				// itself once playback ends.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// The listener is attached again on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only while the service plays this playlist; the
					// label follows the drag in any case.
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			// Play and pause follow the service's playing flag, and updatePlayPauseButtons applies
			// the same current-playlist check again.
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		// No service, or a different playlist: the controls go inert and show the placeholder
		// title.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTitleBlink();

		// The list is redrawn so row states stop showing this playlist as active.
		RecyclerView.Adapter a = recyclerView.getAdapter();
		if (a != null)
			a.notifyDataSetChanged();
	}

	/**
	 * A color of -1 means the toolbar theme's text color. If there is no toolbar theme,
	 * primaryTint keeps its previous value. secondaryTint starts equal to primaryTint and is then
	 * derived through the theme when one exists. Play, pause, skip buttons and time labels get the
	 * primary tint; the indicators get the secondary one.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				primaryTint = color;
			}
		}
		else
		{
			primaryTint = color;
		}

		secondaryTint = primaryTint;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryTint);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryTint);

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(primaryTint);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(primaryTint);
	}

	/**
	 * Supplies the layout for the base activity's setContentView hook.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingPlaylistTask;

	/**
	 * Wires the controls and list, restores track-info and menu state from savedInstanceState, and
	 * chooses the playlist source. If the playlist manager is idle, an expandable playlist is
	 * loaded through it and any other playlist is built directly. If the manager is busy, this
	 * activity waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcasts carry the service and manager events; onStart uses this instance to
		// register receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio467761_activity_title);

		// The music controls stub is inflated before any of its buttons are looked up below.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton ib;
		ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		// Requires a recycler view in the layout; the calls right after it would fail without one.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		boolean gettingTrackInfo;

		// Restores the track-info dialog fields and the refresh and playlist flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending track means a lookup was running, so it counts as getting track
			// info.
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The title shown before recreation is put back right away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		// AutoPlayTrack selects a row to start once the service or the playlist is ready.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = false;

		// Busy means loading or expanding is already under way, for example one started before a
		// recreation.
		if (!Audio467761_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
				(Playlist.isExpandable(this,
					R.array.Audio467761_track_types, R.array.Audio467761_track_files));

			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Example: a fresh start passes 24*60*60*1000 = 86400000 ms as the maximum age. A
				// restored or running track-info lookup passes 0 instead.
				loadPlaylist(
					(!showingTrackInfo && !gettingTrackInfo ?
					24 * 60 * 60 * 1000L :
					0L));
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// under the same key used by expandPlaylist.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.key = "Audio467761/playlist_895959_532887_467761";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Audio467761_track_files,
					R.array.Audio467761_track_titles,
					R.array.Audio467761_track_descriptions,
					R.array.Audio467761_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedPlaylistMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();

				// The service is not bound yet at this point, so an AutoPlayTrack request waits
				// for onServiceConnected.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// After recreation the restored flags are kept; only a first start computes them
			// again.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					(Playlist.isExpandable(this,
						R.array.Audio467761_track_types, R.array.Audio467761_track_files));
				refreshNeeded = playlistExpandable;
			}

			// Keeps the spinner running for an expansion started earlier.
			if (Audio467761_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =
			(LinearLayout) findViewById(R.id.contentAdLayout);

		// onDelayedAdLoad loads into the same layout again.
		AdManager.loadInto(this, contentAdLayout);

		WindowManager window = (WindowManager)
				getSystemService(Context.WINDOW_SERVICE);
			
		Display display = window.getDefaultDisplay();

		if (display != null)
				displayRotation = display.getRotation();


		// -1 selects the toolbar theme's text color for the controls.
		applyThemeColors(-1);
	}

	/**
	 * Track-info dialog content, filled by fillTrackInfo, shown by onPrepareDialog and kept across
	 * recreation through instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track-info dialog is showing. OK or cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated track-info layout, created once in onCreateDialog and reused by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The item whose info lookup is running or about to start. The progress dialog's
	 * onPrepareDialog starts the lookup for it.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup task; cancelled by the progress dialog's cancel and by onDestroy.
	 */
	MetadataLoader trackInfoTask;
	/**
	 * Scroll offset of the description, restored by a post after the dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * Compared against live stream URLs by isHtmlChanged, and kept across recreation under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * TrackMetadata.empty() is compared by reference and stands for "no metadata". With metadata,
	 * the summary follows the title after a blank line, and the stream status lines fill the
	 * shoutcast section. Artist, album and year are cleared so the dialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String summary;
		final String property = System.getProperty("line.separator");

		if (metadata != null && metadata != TrackMetadata.empty())
		{
			summary = metadata.getStreamTitle();
			// Example: title Radio One with stream title Morning Show gives Radio One, two line
			// separators, then Morning Show. An empty stream title leaves just Radio One.
			trackInfoTitle =  summary.length() > 0 ?
				item.title + property + property + summary : item.title;

			// A non-zero status picks the online text. Listener counts, peak, maximum and bitrate
			// each follow on their own line.
			summary = getString(metadata.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + property +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + property +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + property +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			summary = "";
		}

		// These fields are read by onPrepareDialog when the info dialog opens.
		trackInfoShoutcast = summary;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Task callbacks may arrive off the main thread, so the dialog work is posted to the handler
	 * created with the activity. The task and pending track are cleared first so a later cancel
	 * finds nothing to stop.
	 */
	// The track-info helpers' steps, as showTrackInfo takes them: the lookup is over ...
	void dismissDownloadingTrackInfoDialog()
	{
		trackInfoTask = null;
	}

	// ... and no track is pending ...
	void hideRefreshButton()
	{
		pendingTrack = null;
	}

	// ... and the new text starts at its top.
	void setTrackInfoText()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the lookup callbacks, and directly for live streams whose URL matches lastBadHtml.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// removeDialog discards the managed progress dialog, so it is not restored
						// on recreation and is built again the next time.
						removeDialog(DIALOG_TRACK_PROGRESS);

						fillTrackInfo(item, metadata);
						trackInfoScrollY = 0;
						showingTrackInfo = true;

						// showDialog calls onPrepareDialog, which copies the fields just set into
						// the dialog's views.
						showDialog(DIALOG_TRACK_INFO);

						isHtmlChanged(item.uri);
					}
				});
	}

	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog. Both dialog types are managed by the
	 * activity and restored with it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_PROGRESS = 3;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses to open the system
	 * write-settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// Return from Android Settings.
			if (canWriteSettings())
			{
				// With the setting now granted, the flow continues with the storage-permission
				// step for the same sound and row.
				if (permissionRequestCode != -1 && pendingItemIndex != -1)
				{
					requestSetSoundPermission(permissionRequestCode, pendingItemIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id; a null view is ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();

		// Play starts this playlist at its current index, which prev, next or a row tap may have
		// moved while nothing was playing.
		if (id == R.id.play)
		{
			if (audioService != null)
			{

				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

				// With no playlist, track 0 is requested.
				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
				startService(intent);

				// Both return values are discarded.
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{

			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist, it moves to the previous track itself.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(
					audioService.getPrevAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Otherwise only this playlist's cursor moves and the list is redrawn, so the next
				// Play starts there.
				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{

				Intent intent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE based on the saved preference, not on the
			// playlist field.
			if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();

			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row position as its item id and the action as its group id, which
	 * onContextItemSelected reads back. Invalid rows get no menu at all.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Group 6 opens the track-info dialog and is added only when the row holds an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone, checked the same way setAsSound checks it.
		if (ringtoneEnabled && hasCellularPhone())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Gates the per-row share entry and its handler.
	 */
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is kept or removed.
	 */
	private boolean shareMenuShown = true;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio467761_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * These flags gate both the menu entries and their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	/**
	 * The item id is the row position; an id of -1 goes straight to the superclass. Groups 1 to 3
	 * start the permission chain for the three sound types, and 4 and 6 share and show info.
	 * Groups 11 to 19 handle download and playback actions for the row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int pos = item.getItemId();

		if (pos == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1: // ringtone
			{
				if (ringtoneEnabled)
				{
					// A missing write-settings permission is asked for first. Returning from that
					// screen re-enters through onActivityResult with the same code and row.
					if (canWriteSettings())
					{
						requestSetSoundPermission(1, pos);
					}
					else
					{
						requestWriteSettingsPermission(1, pos);
					}
				}
			}
			return true;
			case 2: // notification sound
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSoundPermission(2, pos);
					}
					else
					{
						requestWriteSettingsPermission(2, pos);
					}
				}
			}
			return true;
			case 3: // alarm sound
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSoundPermission(3, pos);
					}
					else
					{
						requestWriteSettingsPermission(3, pos);
					}
				}
			}
			return true;
			case 4: // share
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							String text = buildListeningText(audioItem);

							// Falls back to a listening line built from the app name.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}
			}
			return true;
			case 6: // track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null)
					{
						audioItem.source.isLive();
						// pendingTrack is set before showDialog, so the progress dialog's
						// onPrepareDialog starts the lookup for this item.
						pendingTrack = audioItem;
						showDialog(DIALOG_TRACK_PROGRESS);
					}
				}
			}
			return true;
			// Builds a PLAY intent for the service with index, playlist id, manager action prefix
			// and title, plus a pending intent that reloads the playlist file. The PLAY intent is
			// wrapped in a pending intent that the cache download fires when it finishes.
			case 11: // download and play
			{
				if (playlist != null)
				{
					AudioItem playItem = playlist.getItem(pos);

					// Only cacheable, non-live items can be downloaded.
					if (playItem != null && playItem.isCacheable() && !playItem.source.isLive())
					{
						// Each pending intent takes its own request code from IdGenerator.next().
						// The platform tells pending intents apart by request code and intent
						// filter fields, not extras, and with flags 0 a shared code could return
						// an older pending intent with stale extras.
						int streamingToPlayRequestCode = IdGenerator.next();

						PendingIntent streamingToPlayIntent = null;

						Playlist curPlaylist = playlist;
						String trackTitle = playItem.title;

						final Intent intent = new Intent(
							"com.dev.app.mohamed.fo2ad.audio.action.PLAY",
							null,
							this,
							AudioService.class);
						intent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", pos);
						intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
						if (curPlaylist != null)
						{
							intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_ID", curPlaylist.id);
						}
						intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_MANAGER_PREFIX",
							Audio467761_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							intent.putExtra("com.dev.app.mohamed.fo2ad.extra.TITLE", trackTitle);
						}

						final Intent loadIntent = Audio467761_PlaylistManager.createLoadIntent(
							this,
							"Audio467761_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(
							this,
							IdGenerator.next(),
							loadIntent,
							0);

						intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_LOAD_INTENT",
							loadPendingIntent);
						streamingToPlayIntent = PendingIntent.getService(
							this,
							streamingToPlayRequestCode,
							intent,
							0);

						if (streamingToPlayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes through a DOWNLOAD intent carrying the URI, autoplay flag and
							// pending intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(playItem.uri, false, true, streamingToPlayIntent);
							}
							else
							{
								Intent i = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", playItem.uri);
								i.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", true);
								i.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY_INTENT", streamingToPlayIntent);
								startService(i);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			return true;
			case 12: // queue download
			{
				if (playlist != null)
				{
					AudioItem playItem = playlist.getItem(pos);

					// Same eligibility as download-and-play, but only queued, without autoplay.
					if (playItem != null && playItem.isCacheable() && !playItem.source.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(playItem.uri);
						}
						else
						{
							Intent i = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", playItem.uri);
							i.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
			}
			return true;
			case 13: // cancel download
			{
				// Cancelling needs a bound cache service; otherwise the selection is ignored.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem ap = playlist.getItem(pos);
					if (ap != null)
					{
						audioCacheService.cancelDownload(ap.uri);
					}
				}
			}
			return true;
			// Groups 14 and 15 both play the row.
			case 14: // play
			case 15:
			{
				playTrack(pos);

				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
			case 16: // pause
			{
				// Pause and stop act only when this row is the service's current track on this
				// playlist.
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			return true;
			case 17: // stop
			{
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			return true;
			// Restart: for the row currently playing, the service seeks to 0 and the stored
			// progress is reset. For any other row only the stored progress is reset, which needs
			// the cache service.
			case 18: // restart from the beginning
			{
				if (audioService != null && playlist != null)
				{
					boolean doRefresh = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(pos), 0);
						}
						doRefresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(pos), 0);
						doRefresh = true;
					}

					// The list is redrawn only when something was reset.
					if (doRefresh)
					{
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
				}
			}
			return true;
			// Deletes the cached file directly or through a DELETE intent when the cache service
			// is not bound.
			case 19: // delete
			{
				if (playlist != null)
				{
					AudioItem ap = playlist.getItem(pos);
					if (ap != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(ap.uri);
						}
						else
						{
							Intent i = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", ap.uri);
							startService(i);
						}
					}
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the pending sound and row, then asks the user before opening the system
	 * write-settings screen for this package. onActivityResult resumes the flow with request code
	 * 50.
	 */
	private void requestWriteSettingsPermission(final int whichSound, final int item)
	{
		permissionRequestCode = whichSound;
		pendingItemIndex = item;

		DialogInterface.OnClickListener positiveListener =
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(
								android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dev.app.mohamed.fo2ad"));
							// The result comes back to onActivityResult with request code 50.
							startActivityForResult(intent, 50);
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							permissionRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
			};

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			positiveListener,
			cancelListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is either pinned to the toolbar with its icon or removed.
		if (shareMenuShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (item != null)
					{
						item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						item.setIcon(R.drawable.ic_share_black_24dp);
					}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed starts now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)
			findViewById(R.id.contentAdLayout);

		AdManager.loadInto(this, contentAdLayout);
	}

	/**
	 * Cancels a running lookup with interruption, clears the pending track and drops the service
	 * reference before the superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Mode items set handled to false after changing the mode, so the superclass also receives
	 * them and its result is returned. Repeat items change the mode only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.share:
			{
				String text = "";

				// A prepared service supplies the now-playing text, with the URI appended for
				// streams; otherwise this playlist's current item is used. An empty result falls
				// back to the app name.
				if (audioService != null && audioService.isPrepared())
				{
					String track = audioService.getNowPlayingText();

					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, track);

					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isStream())
					{
						if (text.length() > 0)
							text += " ";
						text += ai.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// buildListeningText already wraps the text in the listening_to format.
					text = buildListeningText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
			}
			break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			} break;
			default:
			{
				handled = false;
			}
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Called on every pause, so the scroll position and current track survive leaving the
		// activity.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section is shown only when its text is non-empty. For the progress
	 * dialog, the lookup for pendingTrack starts here, which also covers a progress dialog
	 * restored after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Runs only while the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title shows the track_has_no_title text.
					titleText.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description has been laid
						// out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_TRACK_PROGRESS)
		{
			// The lookup chosen depends on the source: live streams, assets, or URIs fetched
			// remotely.
			final AudioItem item = pendingTrack;

			if (item != null)
			{
				if (item.source.isLive())
				{
					// Live stream HTML metadata is fetched only when the URL differs from
					// lastBadHtml.
					if (isHtmlChanged(item.uri))
					{
						pendingTrack = item;

						MetadataHtmlTask task = new MetadataHtmlTask(new TrackInfoItemCallback(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						// TrackMetadata.empty() makes fillTrackInfo show the title and description
						// only.
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrack = item;

					Audio467761TrackInfoCallback listener = new Audio467761TrackInfoCallback(this, item);

					// Assets are opened by path: folder audio with URI a.mp3 gives audio/a.mp3,
					// and an empty or null folder leaves the URI as it is.
					if (item.isAsset())
					{
						AssetLoadTask task = new AssetLoadTask(listener);
						trackInfoTask = task;

						try
						{
							String uriStr = item.uri;
							String folder = playlist.folder;

							if (folder != null && !"".equals(folder))
								uriStr = folder + "/" + uriStr;

							task.execute(getAssets().openFd(uriStr));
						}
						catch (IOException e)
						{
							// A missing asset ends the request, and the track is shown without lookup
							// data through a post because this runs while the dialog is being prepared.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) handler.post(new Audio467761ShowTrackInfoTask(this, item));
						}
					}
					else
					{
						// Any other source is read from its URI by a fetch task.
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Nothing is pending, for example after recreation, so the progress dialog is
				// dismissed and the user is told.
				if (handler != null) handler.post(new Audio467761ToastTask(this));
			}
		}
	}

	/**
	 * The info layout is inflated once and kept in trackInfoView. OK and cancel clear
	 * showingTrackInfo so a recreation does not reopen the dialog. Cancelling the progress dialog
	 * stops a running task and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
					R.layout.audio_track_info,
					null);
				Dialog alert = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface alert, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface d)
						{
							showingTrackInfo = false;
						}
					})
					.create();

				return alert;

			case DIALOG_TRACK_PROGRESS:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface cancelDialog)
						{
							// With no running task, the cancel only closes the dialog.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrack = null;

								removeDialog(DIALOG_TRACK_PROGRESS);
							}
						}
					});

				return dialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Always call the superclass's implementation to save the
		// state of all the Views in the hierarchy.

		super.onSaveInstanceState(outState);

		// A pending track is saved so onCreate can treat the lookup as still running.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise
		// nothing is saved, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}

	/**
	 * Checks the radio items that match the saved shuffle and repeat modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();

				MenuItem radioMenuItem = subMenu.findItem(
					playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (radioMenuItem != null) radioMenuItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				int repeatItemId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case OFF: repeatItemId = R.id.repeat_mode_off; break;
					case ONE_TRACK: repeatItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: repeatItemId = R.id.repeat_mode_all; break;
				}

				MenuItem radioMenuItem = subMenu.findItem(repeatItemId);
				if (radioMenuItem != null)
					radioMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types requestSetSoundPermission used. A grant sets the
	 * sound for the stored row; a denial does nothing. The pending state is cleared after every
	 * result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed here, based on the manager's recorded status.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// EXPANDED expands again, SAVED reloads with a maximum age of 86400000 ms (one day),
			// and any other status does nothing.
			PlaylistStatus status = Audio467761_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause resets
		// the flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the playback service unless it is bound or a bind is pending, binds the cache service,
	 * registers three local receivers and refreshes the controls. The playback connection
	 * refreshes them again once it completes.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// The START intent is used only for binding here; playback intents go through startService
		// elsewhere.
		if (! serviceBound && ! serviceBinding)
		{
			serviceBinding = true;

			Intent serviceIntent = new Intent(
				"com.dev.app.mohamed.fo2ad.audio.action.START",
				null,
				this,
				AudioService.class);
			serviceIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
			bindService(
				serviceIntent,
				playbackConnection,
				Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Service broadcasts for state, now-playing text, position, track changes and errors.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(
					audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, filter);
		}

		// Until the service connects, this usually shows the no-track state.
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already busy, cancels the cache sync,
	 * unbinds both services, unregisters the receivers, drops cached views and stops the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipping the save while the manager is busy avoids starting a second save or expansion.
		if (playlistExpandable)
		{
			if (! Audio467761_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding depends on serviceBinding, so a bind still pending is also released; both
		// flags are reset.
		if (serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so that views are looked up again after the activity restarts.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A color of -1 leaves the control strip background as it was. textColor goes to
	 * applyThemeColors, where -1 means the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);

			if (mc != null)
			{
				mc.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Applies the mode to this playlist, reshuffling and redrawing when it is turned on, then to
	 * the service's playlist. The mode is then saved under PLAYLIST_MODE. A null or empty message
	 * shows no toast, as from the options menu.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newValue, String toastMsg)
	{
		Playlist servicePlaylist = null;

		if (playlist != null)
		{
			playlist.shuffleMode = newValue;
			if (newValue == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
		}

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newValue;

			// The service playlist is reshuffled only when sameAs says it is not this playlist,
			// which was already shuffled above.
			if (newValue == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.sameAs(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(newValue);

		SharedPreferences sp = getActivityPrefs();

		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newValue.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
	}

	/**
	 * Applies the repeat mode to the service, this playlist and the indicator, saves it under
	 * REPEAT_MODE and toasts when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode newValue, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newValue);
		}

		if (playlist != null)
			playlist.repeatMode = newValue;

		updateRepeatIndicator(newValue);

		SharedPreferences sp = getActivityPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newValue.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
	}

	/**
	 * Sequential mode, and any other value, shows the shuffle icon with the dim tint. Shuffle
	 * keeps the current drawable and uses the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Off shows the plain repeat icon dimmed. One track shows the repeat-one icon and all tracks
	 * the plain icon, both in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Ignores empty text. The single Toast is created on first use and reused afterwards.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist activityPlaylist)
	{
		if (audioService == null || activityPlaylist == null)
			return;

		// When the service has no playlist, it simply takes the given one.
		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			Playlist.reset();

			// Differing playlists that do not match are left alone, so playback of another list
			// keeps its tracks.
			if (! servicePlaylist.isEqualTo(playlist))
			{
				if (! servicePlaylist.matches(activityPlaylist))
					return;

				// If the service's index still holds its current item, that index is used.
				// Otherwise the item is searched by equality, then by URI. Example: the service
				// sits at index 2, its current item is now at index 4 of the new list, so index 4
				// becomes current.
				int activityPosition = servicePlaylist.getCurrentIndex();
				if (activityPosition == -1 ||
					! AudioItem.areSame(servicePlaylist.getItem(activityPosition), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						activityPosition = activityPlaylist.indexOf(currentItem);
						if (activityPosition == -1)
							activityPosition = activityPlaylist.indexOfUri(currentItem.uri);
					}
					else
					{
						activityPosition = -1;
					}
				}

				// An index of -1, or any index outside the list, leaves this playlist's current
				// index unchanged.
				if (activityPlaylist.isValidIndex(activityPosition))
					activityPlaylist.setCurrentIndex(activityPosition);
			}

			// The service's playback state is copied so the list shows the right row state.
			activityPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(activityPlaylist);

		audioService.startIndex = 0;
	}

	/**
	 * Both ringtone results are recognized but take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Each broadcast is ignored unless the service plays this playlist, so events from another
	 * list's playback never touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int seekPosition;
			String nowPlayingText;
			String errorMessage;
			String action = intent.getAction();

			if (! isPlayingCurrentPlaylist()) return;

			if ("com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must hold a PlaybackState name; valueOf throws on a null or
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
					intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.STATE"));
				intent.getIntExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);

				switch (state)
				{
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopTitleBlink();

						// On stop, a real title is blanked, while the no_track placeholder is
						// kept.
						boolean hasStatus = statusText != null && ! statusText.equals(getString(R.string.no_track));

						if (hasStatus) setTrackTitle("");
						break;

					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// On pause, the time label blinks until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) titleBlinker.start();
						break;
				}

				// Every state change redraws the list so each row's state icon follows.
				RecyclerView.Adapter a = (RecyclerView.Adapter) recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
			else if ("com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					seekPosition = intent.getIntExtra("com.dev.app.mohamed.fo2ad.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				nowPlayingText = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder. Text that arrives while stopped and a
				// real title shows blanks the title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getPlaybackState() ==
					AudioService.PlaybackState.Stopped &&
					statusText != null &&
					! statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dev.app.mohamed.fo2ad.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; updatePlayerUi keeps it because it is not
				// the placeholder.
				errorMessage = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, apply the saved modes, sync
	 * it with the service and rebuild the adapter. LOADED then saves and refreshes the controls,
	 * while EXPANDED stops the spinner. NOT_LOADED starts an expansion, and ERROR stops the
	 * spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isPlayingPlaylist = false;

			String action = intent.getAction();

			if ("com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked against the previous playlist before it is replaced. When the service
				// had no playlist or a matching one, it is given the new playlist below.
				if (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)))
				isPlayingPlaylist = true;

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();

				// When the manager reports no playlist, nothing changes.
				Playlist p = Audio467761_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// The loaded playlist, now with the saved modes, is written back through the
					// manager.
					savePlaylist();

					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (titleBlinker != null) titleBlinker.start();
						}
					}
				}
			}
			else if ("com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built again from the resources.
				expandPlaylist();
			}
			else if ("com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)))
					isPlayingPlaylist = true;

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();

				Playlist p = Audio467761_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra is a PlaylistStatus name; valueOf throws on an unknown one.
				String errorText = intent.getStringExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS");

				if (errorText != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorText);

					switch (playlistStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Registers this playlist with the manager and sends a SAVE intent for the same JSON file that
	 * load and expand use.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.dev.app.mohamed.fo2ad.Audio467761.PlaylistManager.action.SAVE",
			null,
			this,
			Audio467761_PlaylistManager.class);
		intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467761_playlist.json");
		Audio467761_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Collapses the refresh item's action view and clears any pending start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Without the menu item, the request is remembered, and onCreateOptionsMenu starts the
	 * animation later.
	 */
	private void startRefreshAnimation()
	{
		progressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}

	/**
	 * Runs in the background, reading the activity's playlist and services directly, and returns
	 * true when any cache record changed so onPostExecute redraws the list. With the playback
	 * service bound, it also marks the current track's playing, streaming or paused status and
	 * stops stale entries. Without it, it only checks pinned and downloaded entries against the
	 * files.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Set by the cache connection before execute.
		 */
		Audio467761 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Object[] locations)
		{
			boolean cacheChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both settings are read once for the whole pass.
				boolean caching = CacheSettings.isCacheEnabled();
				boolean autoDownloading = CacheSettings.isAutoDownload();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist =
						activity.playlist.matches(activity.audioService.getPlaylist());
					// isThisCurrent is acted on only together with isCurrentPlaylist, so the item
					// compared against for another playlist never marks a row.
					AudioItem currentItem = isCurrentPlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();

					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount; ++i)
					{
						// A cancel from onStop ends the loop at the next item.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);

						if (item == null) continue;

						String locationStr = item.uri;
						boolean isThisCurrent = item.isSameAs(currentItem);

						if (activity.audioCacheService.hasItem(locationStr))
						{
							CacheItem c = activity.audioCacheService.getCacheItem(locationStr);

							// A pinned entry is marked not downloaded when caching is off or its
							// file is missing.
							if (c.pinned)
							{
								if (!(caching && activity.hasCachedFile(c.path)))
								{
									activity.audioCacheService.setItemDownloaded(locationStr, false);
									cacheChanged = true;
								}
							}
							else if (c.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded entry is marked downloaded again when its file
								// exists and caching is on, otherwise reset to NONE; either way
								// the record counts as changed.
								if (caching && activity.hasCachedFile(c.path))
								{
									activity.audioCacheService.setItemDownloaded(locationStr, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(locationStr, CacheItem.CacheState.NONE);
								}

								cacheChanged = true;
							}

							CacheItem.CacheState state = c.state;

							// Queued entries are queued again while auto-download is on, as long
							// as the item is cacheable and not live.
							if (autoDownloading && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.source.isLive())
									activity.audioCacheService.queueDownload(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
								(!isCurrentPlaylist || !isThisCurrent))
							{
								// A record still marked playing or streaming for an item that is
								// not the service's current track is set to STOPPED.
								activity.audioCacheService.setItemStatus(locationStr, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}

						// The current item's status follows the service: streaming, playing or
						// paused.
						if (isCurrentPlaylist && isThisCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(locationStr, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(locationStr, CacheItem.CacheState.PLAYING);
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(locationStr, CacheItem.CacheState.PAUSED);
							}
							else
							{
								// Any other service state leaves the record as it is and does not
								// count as a change.
								continue;
							}

							cacheChanged = true;
						}
					}
				}
				else
				{
					// Keep only the cached items whose files are still wanted and present.

					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String locationStr = item.uri;

						// Only items with a cache record are checked.
						if (activity.audioCacheService.hasItem(locationStr))
						{
							CacheItem c = activity.audioCacheService.getCacheItem(locationStr);

							if (c.pinned)
							{
								if (caching && activity.hasCachedFile(c.path))
									continue;

								activity.audioCacheService.setItemDownloaded(locationStr, false);
							}
							else
							{
								if (c.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (caching && activity.hasCachedFile(c.path))
								{
									activity.audioCacheService.setItemDownloaded(locationStr, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(locationStr, CacheItem.CacheState.NONE);
								}
							}

							cacheChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cs = activity.audioCacheService;
			}

			return cacheChanged;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The list is redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter a = (RecyclerView.Adapter) activity.recyclerView.getAdapter();
				if (a != null)
					a.notifyDataSetChanged();
			}
		}
	}
}

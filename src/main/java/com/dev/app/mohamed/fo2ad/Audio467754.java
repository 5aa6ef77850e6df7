/*
 * Shows a playlist of audio tracks in a RecyclerView with player controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. At creation the
 * playlist is either built at once from resource arrays or requested from the
 * Audio467754_PlaylistManager service, whose result comes back as a local broadcast that
 * PlaylistManagerReceiver turns into the activity's playlist and hands to the player. Player state
 * reaches the screen through AudioServiceReceiver broadcasts, plus a one-second progressUpdater
 * that polls the position while audio plays. Shuffle and repeat modes persist in a named
 * preferences file. Row long-presses open a context menu that can share a track, open a track-info
 * dialog filled by background metadata tasks, or set a track as a system sound after a
 * write-settings step and a storage-permission step. Service bindings and receivers are set up in
 * onStart and released in onStop.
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
 * Row taps arrive through onItemClick and row long-presses through the two-argument
 * onCreateContextMenu, both called by PlaylistAdapter; the control buttons share the single
 * onClick handler.
 */
public class Audio467754 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemLongClickListener
{
	/**
	 * Managed-dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
	 * and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it, and it stays
	 * apart from the values 1 to 3 that serve as runtime-permission request codes.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	// Request codes for the sound that should be set.
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * These values are also passed as the requestCode of requestPermissions, so
	 * onRequestPermissionsResult can tell from the code alone which sound type was asked for.
	 */
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	/**
	 * Context-menu group ids: each menu item's id holds the playlist position and its group holds
	 * the action, so onContextItemSelected reads both back. onCreateContextMenu adds groups 1, 2,
	 * 3, 4 and 6; onContextItemSelected also dispatches on the remaining ones.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_TRACK = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_START_TRACK = 14;
	private static final int CONTEXT_MENU_GROUP_RESUME_TRACK = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND_TRACK = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_TRACK = 19;

	private static boolean enabled = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy; code reads it only
	 * after checking it for null, either directly or through playlistIsPlaying.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and cacheService follow cacheConnection; onStart binds only while cacheBound is
	 * false, and onStop unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so it never outlives
	 * the binding that gave it cacheService.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once in onCreateDialog for the info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the info dialog's text; saved with the other trackInfo fields so a
	 * recreated dialog reopens at the same spot.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being looked up while the progress dialog is up; it is put in the
	 * saved state so the item is still known if the dialog is prepared again after recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running lookup task; cancelling the progress dialog or destroying the activity cancels
	 * it with interruption.
	 */
	MetadataLoader infoTask;
	/**
	 * A live item whose uri equals this value skips the network lookup and is shown with empty
	 * metadata; it is kept across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track list has to go through the playlist manager service; it decides
	 * whether onCreate loads, onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the player service are ready;
	 * refreshList and onServiceConnected clear it once handled.
	 */
	private boolean playFirstPending;
	private boolean retainInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item whose action view acts as the busy indicator; null until onCreateOptionsMenu finds
	 * it, and null when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show the busy indicator made before the menu existed;
	 * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshing;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist; onServiceConnected may replace it with the service's instance
	 * when the two match, so that both then share one object.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheTaskHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 until onCreate looks up the app name id; AppInfo.getAppName uses it for the share
	 * fallback text.
	 */
	int appNameId = -1;

	/**
	 * pendingType and pendingPosition carry a set-as-sound request across the permission dialogs
	 * and callbacks; -1 means none pending, and every outcome path resets them to -1.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One toast reused by showToast, so a new message replaces the shown text instead of queuing
	 * another toast.
	 */
	private Toast toast = null;

	/**
	 * ARGB with alpha 0xDF; applyToolbarColor overwrites both, activeColor for controls and
	 * enabled indicators and inactiveColor for indicators that are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * playerBound follows the connection callbacks, while playerBindRequested marks a bindService
	 * call already made; because binding is asynchronous, the second flag keeps onStart from
	 * binding twice and tells onStop there is a binding to undo.
	 */
	private boolean playerBound = false;
	private boolean playerBindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on each blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Built on the thread that constructs the activity, so runnables posted here from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Index from the launching intent's AutoPlayTrack extra; -1 means none, and refreshList or
	 * onServiceConnected reset it after acting on it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Bound in onStart and in playTrack; on connect it adopts or supplies a playlist, runs any
	 * pending auto-play and refreshes the controls.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder localBinder)
		{
			// The binder carries a reference to the service rather than the service itself; the
			// code below still checks audioService for null.
			audioService = (AudioService) ( (ServiceBinder) localBinder).serviceReference.get();

			playerBound = true;
			updatePlayerUi();

			// Resumes the blinking time label when the service sits paused on this activity's
			// playlist.
			if ( audioService != null && playlistIsPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if ( playlist != null && audioService != null)
			{
				// A service playlist that is null or empty counts as unusable and falls to the
				// else branch below.
				Playlist serviceList = audioService.getPlaylist();
				if ( serviceList != null && serviceList.size() != 0)
				{
					// The service already plays this playlist: use its instance.
					if ( playlist.matches( serviceList))
					{
						// Sharing the service's instance means index and state changes made by the
						// service show up in the list without copying.
						playlist = serviceList;
						// Same reset as in playTrack: start index 0 and auto-play off before any
						// explicit play request from this activity.
						audioService.startIndex = 0;
						audioService.setAutoPlay( false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null)
						{
							adapter.setPlaylist( serviceList);
						}
					}
				}
				else
				{
					// The service has no usable playlist, so give it ours.
					audioService.setPlaylist( playlist);
					// Same reset as in the branch above, now for the playlist just handed to the
					// service.
					audioService.startIndex = 0;
					audioService.setAutoPlay( false);
				}

				// An explicit auto-play index wins over playFirstPending, and both are cleared so
				// a later reconnect does not start playback again.
				if ( autoPlayTrack >= 0)
				{
					playTrack( autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if ( playFirstPending)
				{
					playTrack( 0);
					playFirstPending = false;
				}
			}

			// Indicators are read back from the stored preferences, not from the playlist that was
			// just adopted.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected( ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			playerBound = false;
		}
	};

	/**
	 * Bound in onStart; each connection switches the cache data file and starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder localBinder)
		{
			// cacheService must be set before the sync task runs, since the task does nothing when
			// cacheService is null.
			cacheService = (AudioCacheService) ( (ServiceBinder) localBinder).serviceReference.get();

			cacheBound = true;

			// The data file is switched and mergeAndDelete is called before the sync task starts,
			// so the task reads the cache state as these two calls leave it.
			cacheService.setCurrentFilename( "audio_cache.dat");
			cacheService.mergeAndDelete( "Audio467754_cache.dat");
			// A fresh task each time, as an AsyncTask instance can be executed only once; its
			// activity field must be set before execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio467754.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected( ComponentName className)
		{
			cacheBound = false;

			cacheTaskHandle = null;
		}
	};

	/**
	 * Each tick toggles the current-time label; stopBlink forces it back to VISIBLE so it is never
	 * left hidden.
	 */
	private BlinkController blinker = new BlinkController(
		new Runnable()
		{
			@Override
			public final void run()
			{
				if ( currentTimeView != null)
				{
					currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		}
	);

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so it stops on its own
	 * after a pause or stop; updatePlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null)
			{
				if ( seekBar != null)
				{
					int position = audioService.getPosition();

					// -1 means the service has no position yet; the label then shows 0:00 instead
					// of a formatted time.
					if ( position != -1)
					{
						seekBar.setProgress( position);
						setCurrentTime( TimeFormatter.format( position));
					}
					else
					{
						seekBar.setProgress( position);
						setCurrentTime( "0:00");
					}

					// Posting on the seek bar runs the next tick on the UI thread through the
					// view's handler.
					if ( audioService.isPlaying())
					{
						seekBar.postDelayed( progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds "Title (artist, album, year)" with empty parts left out, appends the uri for streams,
	 * falls back to the bare uri when there is no title, and wraps the result in the listening_to
	 * string. A null item gives listening_to of an empty string.
	 */
	private String getNowPlayingText( AudioItem audioItem)
	{
		String nowPlayingText = "";

		if ( audioItem != null)
		{
			final String trackTitle = audioItem.title;

			if ( trackTitle != null && trackTitle.length() > 0)
			{
				String text = trackTitle;

				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP,
				// 1999)"; with none of the three the parentheses are left out and only "Song"
				// remains.
				if ( hasArtist || hasAlbum || hasYear)
				{
					text += " (";

					if ( hasArtist)
					{
						text += artist;
						if ( hasAlbum)
						{
							text += ", " + album;
						}
						if ( hasYear)
						{
							text += ", " + year;
						}
					}
					else
					{
						if ( hasAlbum)
						{
							text += album;
							if ( hasYear)
							{
								text += ", " + year;
							}
						}
						else
						{
							if ( hasYear)
							{
								text += year;
							}
						}
					}

					text += ")";
				}

				// For a stream the uri follows the text after one space, e.g. title "Radio" with
				// no extras and uri U gives "Radio U".
				if ( audioItem.isStream())
				{
					nowPlayingText = ( text.length() > 0 ? text + " " : text) + audioItem.uri;
				}
				else
				{
					nowPlayingText = text;
				}
			}
			else
			{
				// Without a title the uri alone is used; if that is empty too, the text stays
				// empty.
				String uri = audioItem.uri;
				if ( uri != null && uri.length() > 0)
				{
					nowPlayingText = audioItem.uri;
				}
			}
		}

		return getString( R.string.listening_to, nowPlayingText);
	}

	/**
	 * The pending fields are set first because the rationale dialog and the permission callback
	 * run later and read them. When storage is already granted, the sound is set at once and the
	 * pending request is cleared.
	 */
	private void setWithStoragePermission( int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if ( ContextCompat.checkSelfPermission( this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// True when the user has declined before; the explanation is shown first, and OK then
			// asks again.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, permission))
			{
				showConfirmDialog(
					getString( R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick( DialogInterface dialog, int which)
						{
							switch ( which)
							{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType doubles as the request code, and
								// onRequestPermissionsResult switches on it and reads
								// pendingPosition.
								ActivityCompat.requestPermissions( Audio467754.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								return;
							default:
								pendingType = -1;
								pendingPosition = -1;
								return;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel( DialogInterface dialog)
						{
							pendingType = -1;
							pendingPosition = -1;
						}
					}
				);
				return;
			}

			// The pending fields stay set here; onRequestPermissionsResult uses them and then
			// clears them.
			ActivityCompat.requestPermissions( this, new String[] { permission}, type);
			return;
		}

		// Maps the request value to the matching RingtoneManager type; any other value sets
		// nothing.
		switch ( type)
		{
		case REQUEST_RINGTONE:
			setAsSound( position, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_NOTIFICATION_SOUND:
			setAsSound( position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_ALARM_SOUND:
			setAsSound( position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, giving it a maximum age
	 * in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad( long maxAge)
	{
		Intent intent =
			new Intent(
				"com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.action.LOAD",
				null,
				this,
				Audio467754_PlaylistManager.class
			)
		;

		intent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467754_playlist.json");
		// onCreate passes 86400000 (24 hours) normally and 0 when a track-info dialog was open;
		// onRestart passes 86400000.
		intent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService( intent);
	}

	/**
	 * Fills the fields the info dialog reads; artist, album and year are always cleared here, and
	 * the status text is filled only when real metadata was fetched.
	 */
	private void fillTrackInfo( AudioItem audioItem, TrackMetadata info)
	{
		String shoutcastText;

		// The empty check is by reference, so only the exact instance returned by
		// TrackMetadata.empty() counts as no metadata.
		if ( info != null && info != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty( "line.separator");

			// With a stream title the dialog title gets two line separators and that title, e.g.
			// "News" and "Live" become "News", a blank line, then "Live".
			trackInfoTitle = info.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + info.getStreamTitle() : audioItem.title;

			// Five lines: online or offline chosen from status being non-zero, then current and
			// unique listeners, peak, maximum and bitrate.
			shoutcastText =
				getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
				+ getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
				+ getString( R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
				+ getString( R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
				+ getString( R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * This can be reached from a fetch callback, so the dialog work is posted to the handler,
	 * which was created on the thread that built the activity. infoTask and gettingTrackInfo are
	 * cleared first so a later onSaveInstanceState does not store a finished request.
	 */
	// The track-info helpers' steps, as showTrackInfo takes them: the lookup is over ...
	void dismissDownloadingTrackInfoDialog()
	{
		infoTask = null;
	}

	// ... and no track is pending ...
	void hideRefreshButton()
	{
		gettingTrackInfo = null;
	}

	// ... and the new text starts at its top.
	void setTrackInfoText()
	{
		trackInfoScrollY = 0;
	}

	void showTrackInfo( final AudioItem audioItem, final TrackMetadata info)
	{
		infoTask = null;
		gettingTrackInfo = null;

		if ( handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						// removeDialog, not dismiss, drops the managed progress dialog so it is
						// not restored after a configuration change.
						removeDialog( DIALOG_GETTING_TRACK_INFO);
						fillTrackInfo( audioItem, info);
						// New info always opens at the top; the scroll step in onPrepareDialog
						// reads this value.
						trackInfoScrollY = 0;
						// Must be set before showDialog, because onPrepareDialog fills the info
						// view only while this flag is true.
						showingTrackInfo = true;
						showDialog( DIALOG_TRACK_INFO);
						isDifferentFromLastBad( audioItem.uri);
					}
				}
			);
		}
	}

	/**
	 * Colors the shuffle button by mode; SHUFFLE only recolors and keeps whatever drawable is
	 * already set.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle);
		if ( shuffleButton != null)
		{
			switch ( mode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			// Any mode other than SHUFFLE gets the plain icon and the inactive color.
			case SHUFFLE:
				shuffleButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, updates the button, stores
	 * the mode, and shows the message if one is given.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message)
	{
		if ( playlist != null)
		{
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if ( servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service copy is shuffled only when there is no activity playlist or sameAs
			// reports the two differ, since the activity's list was already shuffled just above.
			if ( mode == Playlist.ShuffleMode.SHUFFLE && ( playlist == null || !servicePlaylist.sameAs( playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator( mode);

		SharedPreferences preferences = getAudioPreferences();

		if ( preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if ( editor != null)
			{
				// getShuffleMode reads this key back by enum name; commit writes synchronously
				// before the toast.
				editor.putString( "PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu options pass null, so mode changes made from the menu show no toast.
		if ( message != null && message.length() > 0)
		{
			showToast( message);
		}
	}

	/**
	 * Picks icon and color per repeat mode; the OFF and default branches draw the same thing.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat);
		if ( repeatIndicator != null)
		{
			switch ( mode)
			{
			case OFF:
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			// One-track repeat switches to the repeat-one icon; ALL_TRACKS and OFF go back to the
			// plain repeat icon.
			case ONE_TRACK:
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
				break;

			// The second setColorFilter replaces the first, so the button ends up in activeColor.
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter( ThemeUtils.getThemeColor( this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same order as setShuffleMode: service, playlist, indicator, stored preference under
	 * REPEAT_MODE, then the optional toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message)
	{
		if ( audioService != null)
		{
			audioService.setRepeatMode( mode);
		}

		if ( playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator( mode);

		SharedPreferences preferences = getAudioPreferences();

		if ( preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if ( editor != null)
			{
				editor.putString( "REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0)
		{
			showToast( message);
		}
	}

	/**
	 * Both buttons share one listener, so callers switch on the which argument; back or
	 * outside-touch dismissal goes to onCancelListener instead.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder( this)
		.setMessage( message)
		.setPositiveButton( android.R.string.ok, listener)
		.setNegativeButton( android.R.string.cancel, listener)
		.setOnCancelListener( onCancelListener)
		.create()
		.show();
	}

	/**
	 * Exactly one of play or pause is left visible; views are found lazily and kept in fields.
	 */
	private void updatePlayPauseButtons( boolean playing)
	{
		// Pause is offered only when the service is playing this activity's playlist; playback of
		// another playlist shows the play button.
		boolean isPlaying = playing && playlistIsPlaying();

		if ( playButton == null)
		{
			playButton = (ImageButton) findViewById( R.id.play);
		}
		if ( playButton != null)
		{
			if ( isPlaying)
			{
				playButton.setVisibility( View.GONE);
			}
			else
			{
				playButton.setVisibility( View.VISIBLE);
			}
		}

		if ( pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById( R.id.pause);
		}
		if ( pauseButton != null)
		{
			if ( isPlaying)
			{
				pauseButton.setVisibility( View.VISIBLE);
				return;
			}
			pauseButton.setVisibility( View.GONE);
		}
	}

	/**
	 * False when there is no cache service or no name; otherwise the file at the cache service's
	 * path for that name must exist on disk.
	 */
	private boolean cacheFileExists( String filename)
	{
		return cacheService != null && filename != null && filename.length() > 0 && new File( cacheService.getCachePath( filename)).exists();
	}

	/**
	 * A null value never differs; while lastBadHtml is null every non-null value counts as
	 * different.
	 */
	private boolean isDifferentFromLastBad( String html)
	{
		return html != null && !html.equals( lastBadHtml);
	}

	/**
	 * Explains the need in a dialog; OK opens the system screen for this app, whose return comes
	 * to onActivityResult with code 50, and that path continues to the storage-permission step.
	 */
	private void requestWriteSettingsPermission( int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		showConfirmDialog(
			getString( R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick( DialogInterface dialog, int which)
				{
					switch ( which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						return;

					case DialogInterface.BUTTON_POSITIVE:
						// The package: data uri opens the write-settings screen for this app only.
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData( Uri.parse( "package:" + getPackageName()));
						startActivityForResult( intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						return;

					default:
						pendingType = -1;
						pendingPosition = -1;
						return;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel( DialogInterface dialog)
				{
					pendingType = -1;
					pendingPosition = -1;
				}
			}
		);
	}

	// Hands the loaded playlist to the service, keeping the track that is currently playing.
	private void syncServicePlaylist( Playlist loadedPlaylist)
	{
		if ( audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null)
			{
				Playlist.reset();
				// When the service is already on the activity's own playlist, no index transfer is
				// needed and only the playback state is copied.
				if ( !servicePlaylist.isEqualTo( playlist))
				{
					// A service playing some other playlist keeps it: the method returns without
					// handing the loaded one over.
					if ( !servicePlaylist.matches( loadedPlaylist))
					{
						return;
					}

					// The service's index is trusted only if it points at the item the service
					// reports as current; otherwise the item is found in the loaded list, first as
					// the same item and then by uri. Example: index -1 and current item at row 4
					// of the loaded list gives 4.
					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if ( audioItem != null)
						{
							index = loadedPlaylist.indexOf( audioItem);
							if ( index == -1)
							{
								index = loadedPlaylist.indexOfUri( audioItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 (no current item or no match) leaves the loaded list's own
					// current index unchanged.
					if ( loadedPlaylist.isValidIndex( index))
					{
						loadedPlaylist.setCurrentIndex( index);
					}
				}
				// Copies the live playback state so rows can show what the service is doing.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, in which case the loaded one is
			// simply handed over.
			audioService.setPlaylist( loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast( String message)
	{
		if ( message != null && message.length() > 0)
		{
			// Created once with empty text; later calls only swap the text.
			if ( toast == null)
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null)
			{
				toast.setText( message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means none was given: the toolbar theme's text color is used, and without a
	 * toolbar theme activeColor keeps its previous value. Called with -1 from onCreate and with
	 * the swatch's foreground color from onToolbarSwatchReady.
	 */
	private void applyToolbarColor( int color)
	{
		if ( color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme);
			if ( themeId != 0)
			{
				color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeId));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}

		// inactiveColor starts equal to activeColor and becomes the theme's secondary text color
		// when a toolbar theme exists.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme);
		if ( themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, themeId), activeColor);
		}

		ImageView playView = (ImageView) findViewById( R.id.play);
		if ( playView != null)
		{
			playView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById( R.id.pause);
		if ( pauseView != null)
		{
			pauseView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById( R.id.track_title);
		if ( titleView != null)
		{
			titleView.setTextColor( activeColor);
		}
		TextView currentView = (TextView) findViewById( R.id.time_current);
		if ( currentView != null)
		{
			currentView.setTextColor( activeColor);
		}
		ImageView prevView = (ImageView) findViewById( R.id.prev);
		if ( prevView != null)
		{
			prevView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById( R.id.next);
		if ( nextView != null)
		{
			nextView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById( R.id.indicator_shuffle);
		if ( shuffleView != null)
		{
			shuffleView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById( R.id.indicator_repeat);
		if ( repeatView != null)
		{
			repeatView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById( R.id.time_total);
		if ( totalView != null)
		{
			totalView.setTextColor( activeColor);
		}
	}

	/**
	 * Checks in turn mounted external storage, a playlist, a valid row, a non-live item and, for
	 * ringtones, phone service; each failed check shows a long toast and stops. On success
	 * SetRingtoneService does the work and reports through broadcasts.
	 */
	private void setAsSound( int position, int type)
	{
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState()))
		{
			if ( playlist != null)
			{
				AudioItem audioItem;
				if ( playlist.isValidIndex( position))
				{
					audioItem = playlist.getItem( position);
				}
				else
				{
					audioItem = null;
				}

				if ( audioItem != null)
				{
					// A live stream has no finite file to use as a sound.
					if ( audioItem.source.isLive())
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundName( type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Only ringtones need phone service; notification and alarm sounds are allowed
					// on devices without it.
					if ( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service gets the item, the playlist's asset folder and the
					// RingtoneManager type.
					Intent intent = new Intent( this, SetRingtoneService.class);

					intent.putExtra( "com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra( "com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra( "com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_TYPE", type);

					startService( intent);
					return;
				}

				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundName( type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime( String formattedTotalTime)
	{
		if ( totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById( R.id.time_total);
		}
		if ( totalTimeView != null)
		{
			totalTimeView.setText( formattedTotalTime);
		}
	}

	/**
	 * Sets the row as current, hands the playlist to the service and sends a play intent with
	 * TRACK_INDEX. It does nothing when the adapter has no item at that index or the service field
	 * is null.
	 */
	private void playTrack( int index)
	{
		if ( playlist != null)
		{
			playlist.setCurrentIndex( index);
		}

		// The adapter's rows must line up with the playlist, since the index is used for both.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem( index) : null;
		if ( audioItem != null && audioService != null)
		{
			audioService.setPlaylist( playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay( false);

			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", index);
			startService( intent);

			// Forces setTrackTitle to look the view up again on its next call.
			trackTitleView = null;

			// The service field may still be set after a disconnect; in that case the play intent
			// is used to bind again, and the UI refresh happens in onServiceConnected.
			if ( !playerBound)
			{
				playerBindRequested = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerUi();
		}
	}

	private void setCurrentTime( String formattedCurrentTime)
	{
		if ( currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById( R.id.time_current);
		}
		if ( currentTimeView != null)
		{
			currentTimeView.setText( formattedCurrentTime);
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; only ringtone, notification and
	 * alarm are accepted.
	 */
	private String getSoundName( int type)
	{
		int nameId;

		switch ( type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;

		default:
			// Callers pass only the three types above, so this is reached only on other input.
			throw new IllegalArgumentException( "Invalid type: " + type);
		}

		return getString( nameId);
	}

	/**
	 * statusText is kept even when the view is missing, so it can be saved under StatusText and
	 * shown again after recreation.
	 */
	private void setTrackTitle( String title)
	{
		// updatePlayerUi and AudioServiceReceiver compare this value with the no_track string to
		// decide whether to replace the title.
		statusText = title;

		if ( trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById( R.id.track_title);
		}
		if ( trackTitleView != null)
		{
			trackTitleView.setText( title);
		}
	}

	/**
	 * Asks the playlist manager service to build the playlist from the resource arrays and save it
	 * afterwards; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which also ends
	 * the busy indicator started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent =
			new Intent(
				"com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio467754_PlaylistManager.class
			)
		;

		// The builder gets only the key, expand mode, current modes and owner class; the track
		// data goes to the service as resource ids in the intent.
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander( this);
		playlistBuilder.key = "Audio467754/playlist_895959_532887_467754";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();

		// The built playlist is published through a static holder before the service starts, so
		// the service can find it there.
		Audio467754_PlaylistManager.setCurrentPlaylist( playlistBuilder.build());

		expandIntent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467754_track_files);
		expandIntent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467754_track_titles);
		expandIntent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467754_track_descriptions);
		expandIntent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467754_track_types);

		expandIntent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467754_playlist.json");
		expandIntent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService( expandIntent);

		// Shows the busy indicator now, or defers it until the menu exists.
		startRefreshing();
	}

	/**
	 * Creates the adapter the first time and later only swaps in the playlist, scrolls to the
	 * saved row, then handles any pending auto-play. Without a playlist or a bound service, the
	 * pending flags stay for onServiceConnected.
	 */
	private void refreshList()
	{
		if ( recyclerView == null)
		{
			return;
		}

		if ( recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio467754));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null)
			{
				adapter.setPlaylist( playlist);
			}
		}

		// getPreferences(0) is private to this activity class; savePlaybackState writes listIndex
		// there.
		SharedPreferences preferences = getPreferences( 0);
		if ( preferences != null)
		{
			int index = preferences.getInt( "listIndex", 0);

			if ( layoutManager != null)
			{
				layoutManager.scrollToPosition( index);
			}
		}

		// Playback starts only when the service is stopped, or paused on a different playlist, so
		// a paused track of this playlist is not restarted. Example: autoPlayTrack 3 with the
		// service paused on this playlist plays nothing, yet the index is still cleared.
		if ( playlist != null && audioService != null)
		{
			if ( autoPlayTrack >= 0)
			{
				boolean wantedPlaylistAlreadyIsPlaying = playlist.matches( audioService.getPlaylist());

				// matches is checked against the service's current list before playTrack replaces
				// it.
				if ( audioService.isStopped() || ( audioService.isPaused() && !wantedPlaylistAlreadyIsPlaying))
				{
					playTrack( autoPlayTrack);
				}

				// Cleared whether or not playback started, so the request is acted on once.
				autoPlayTrack = -1;
			}
			else
			{
				if ( !playFirstPending)
				{
					return;
				}

				boolean wantedPlaylistAlreadyIsPlaying = playlist.matches( audioService.getPlaylist());

				if ( audioService.isStopped() || ( audioService.isPaused() && !wantedPlaylistAlreadyIsPlaying))
				{
					playTrack( 0);
				}
			}

			playFirstPending = false;
		}
	}

	/**
	 * A named preferences file for shuffle and repeat modes, separate from the per-activity
	 * preferences used for list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences( "com.dev.app.mohamed.fo2ad.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE by enum name with OFF as default; valueOf throws if the stored text names
	 * no constant. The playlist and service fallbacks below run only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getAudioPreferences();

		Playlist.RepeatMode repeatMode = null;

		if ( preferences != null)
		{
			// Written by setRepeatMode with mode.name(), so the stored text matches a constant.
			repeatMode = Playlist.RepeatMode.valueOf( preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Reached only when preferences was null; the order is playlist, then service, then OFF.
		if ( repeatMode == null)
		{
			if ( playlist != null)
			{
				return playlist.repeatMode;
			}
			if ( audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same as getRepeatMode but for PLAYLIST_MODE, with SEQUENTIAL as default and as final
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getAudioPreferences();

		Playlist.ShuffleMode shuffleMode = null;

		if ( preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf( preferences.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if ( shuffleMode == null)
		{
			if ( playlist != null)
			{
				return playlist.shuffleMode;
			}
			if ( audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state and its current index in
	 * the activity's own preferences; it does nothing before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if ( layoutManager != null)
		{
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, e.g. one tall row or an empty list, and is stored
			// as 0.
			if ( topPosition == -1)
			{
				topPosition = 0;
			}

			SharedPreferences preferences = getPreferences( 0);
			if ( preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null)
				{
					editor.putInt( "listIndex", topPosition);

					if ( playlist != null)
					{
						editor.putString( "playerState", playlist.playbackState.name());
						editor.putInt( "currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist matches this activity's, whatever the playback state, so a
	 * paused or stopped service on this playlist also counts.
	 */
	private boolean playlistIsPlaying()
	{
		return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist());
	}

	/**
	 * From API 23 on, writing system settings needs the user grant that Settings.System.canWrite
	 * reports; older versions grant it at install.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite( this);
		}
		return true;
	}

	/**
	 * Only PHONE_TYPE_NONE gives false; a missing TelephonyManager or any other phone type counts
	 * as having phone service.
	 */
	private boolean hasPhoneService()
	{
		boolean has = true;

		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE);

		if ( telephonyManager != null)
		{
			switch ( telephonyManager.getPhoneType())
			{
			// No telephony radio, so the ringtone option is hidden and setAsSound refuses
			// ringtones.
			case TelephonyManager.PHONE_TYPE_NONE:

				has = false;

				break;

			case TelephonyManager.PHONE_TYPE_CDMA:

				break;

			case TelephonyManager.PHONE_TYPE_GSM:

				break;
			}
		}

		return has;
	}

	/**
	 * With the menu item present, its action view is expanded at once and nothing stays pending;
	 * otherwise the request is kept in refreshing for onCreateOptionsMenu.
	 */
	private void startRefreshing()
	{
		if ( refreshItem != null)
		{
			MenuItemCompat.expandActionView( refreshItem);
			refreshing = false;
		}
		else
		{
			refreshing = true;
		}
	}

	/**
	 * Zeroes the seek bar and time label, finding the bar first if the field was cleared.
	 */
	private void resetProgress()
	{
		if ( seekBar == null)
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar);
		}
		if ( seekBar != null)
		{
			seekBar.setProgress( 0);
		}
		setCurrentTime( "0:00");
	}

	private void stopRefreshing()
	{
		if ( refreshItem != null)
		{
			MenuItemCompat.collapseActionView( refreshItem);
		}
		refreshing = false;
	}

	/**
	 * Finds the seek bar afresh, because onStop clears the field. When the service is on this
	 * playlist and prepared, it syncs range, position, times and title and restarts the progress
	 * poll; otherwise it resets every control to the empty state.
	 */
	private void updatePlayerUi()
	{
		// Without the seek bar in the layout, nothing below runs.
		seekBar = (SeekBar) findViewById( R.id.seekbar);
		if ( seekBar != null)
		{
			if ( audioService != null && playlistIsPlaying())
			{
				seekBar.setEnabled( true);

				if ( audioService.isPrepared())
				{
					seekBar.setMax( audioService.getDuration());

					// The title is replaced only when no view is cached yet, no text was set, or
					// it still says no_track, so a title from a broadcast is not overwritten.
					if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track)))
					{
						setTrackTitle( audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					String trackPositionTime;
					// -1 from the service shows as 0 progress and 0:00.
					if ( position != -1)
					{
						seekBar.setProgress( position);
						trackPositionTime = TimeFormatter.format( position);
					}
					else
					{
						seekBar.setProgress( 0);
						trackPositionTime = "0:00";
					}

					setCurrentTime( trackPositionTime);

					int duration = audioService.getDuration();
					setTotalTime( duration != -1 ? TimeFormatter.format( duration) : "0:00");

					if ( audioService.isPlaying())
					{
						seekBar.postDelayed( progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress( 0);
				}

				// Only user drags seek, and only while the service plays this playlist; the label
				// follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged( SeekBar bar, int progress, boolean fromUser)
						{
							if ( fromUser && audioService != null)
							{
								if ( playlistIsPlaying())
								{
									audioService.seekTo( progress);
								}

								setCurrentTime( TimeFormatter.format( progress));
							}
						}

						@Override
						public final void onStartTrackingTouch( SeekBar bar) {}

						@Override
						public final void onStopTrackingTouch( SeekBar bar) {}
					}
				);

				updatePlayPauseButtons( audioService.isPlaying());
				return;
			}

			// The service is absent or on another playlist: controls go to their empty state and
			// the list is redrawn so no row shows as playing.
			seekBar.setEnabled( false);
			seekBar.setProgress( 0);
			updatePlayPauseButtons( false);
			setCurrentTime( "0:00");
			setTotalTime( "0:00");
			setTrackTitle( getString( R.string.no_track));

			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if ( adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static holder, then starts the service to write
	 * it to the playlist file.
	 */
	private void savePlaylist()
	{
		Intent saveIntent =
			new Intent(
				"com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.action.SAVE",
				null,
				this,
				Audio467754_PlaylistManager.class
			)
		;
		saveIntent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467754_playlist.json");

		// Must come before startService so the service finds the playlist to save.
		Audio467754_PlaylistManager.setCurrentPlaylist( playlist);

		startService( saveIntent);
	}

	private void startBlink()
	{
		if ( blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Skipped when the time label was never found; otherwise the label is forced visible so a stop
	 * mid-blink does not leave it hidden.
	 */
	private void stopBlink()
	{
		if ( blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE);
		}
	}

	/**
	 * Reads both modes from preferences, not from the playlist.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator( getShuffleMode());
		updateRepeatIndicator( getRepeatMode());
	}

	/**
	 * Negative positions, such as a row no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick( int position)
	{
		if ( position < 0)
		{
			return;
		}

		playTrack( position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The position is stored as each item's id for onContextItemSelected; the info entry is added
	 * only when the row has an item, and the ringtone entry also needs phone service.
	 */
	@Override
	public final void onCreateContextMenu( ContextMenu menu, int position)
	{
		if ( playlist == null || !playlist.isValidIndex( position))
		{
			return;
		}

		AudioItem item = playlist.getItem( position);

		if ( item != null)
		{
			menu.setHeaderTitle( item.title);

			// Group 6 leads to a metadata lookup behind a progress dialog.
			menu.add( CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title);
		}

		// Matches the check in setAsSound, so devices without phone service are never offered the
		// ringtone option.
		if ( ringtoneEnabled && hasPhoneService())
		{
			menu.add( CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if ( notificationEnabled)
		{
			menu.add( CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if ( alarmEnabled)
		{
			menu.add( CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if ( shareEnabled)
		{
			menu.add( CONTEXT_MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio467754_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The settings screen gives no usable result code, so the grant is checked again with
	 * canWriteSettings; when granted and a request is pending, it continues to the
	 * storage-permission step.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data)
	{
		if ( requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
		{
			// A granted check with nothing pending does nothing.
			if ( canWriteSettings())
			{
				if ( pendingType != -1 && pendingPosition != -1)
				{
					setWithStoragePermission( pendingType, pendingPosition);
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends the current index to the service; pause and stop go straight to the service;
	 * previous and next go to the service when it is on this playlist and otherwise move the
	 * selection locally; shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
	 */
	@Override
	public void onClick( View v)
	{
		if ( v == null)
		{
			return;
		}

		int id = v.getId();

		if ( id == R.id.play)
		{
			if ( audioService != null)
			{
				audioService.setPlaylist( playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, track 0 is requested.
				intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
				startService( intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause)
		{
			if ( audioService != null)
			{
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if ( id == R.id.stop)
		{
			if ( audioService != null)
			{
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if ( id == R.id.prev)
		{
			// Not on this playlist: only the highlighted row moves, and nothing plays.
			if ( playlistIsPlaying())
			{
				startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if ( playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if ( adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if ( id == R.id.next)
		{
			if ( playlistIsPlaying())
			{
				startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if ( playlist != null)
			{
				playlist.advance( Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if ( adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if ( id == R.id.indicator_shuffle)
		{
			// Only SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off));
			}
		}
		else if ( id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeat = getRepeatMode();

			// Example: OFF goes to ONE_TRACK, which goes to ALL_TRACKS, which goes back to OFF,
			// each with its own toast.
			switch ( repeat)
			{
			case OFF:
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Reads the row from the item id and the action from the group id; an id of -1 and unknown
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item)
	{
		// onCreateContextMenu stores the playlist position as the item id.
		int position = item.getItemId();

		if ( position == -1)
		{
			return super.onContextItemSelected( item);
		}

		int groupId = item.getGroupId();

		// Only records the item and shows the progress dialog; onPrepareDialog then starts the
		// lookup for gettingTrackInfo.
		if ( groupId == CONTEXT_MENU_GROUP_SHOW_TRACK_INFO)
		{
			if ( playlist != null)
			{
				AudioItem audioItem = playlist.getItem( position);

				if ( audioItem != null)
				{
					audioItem.source.isLive();
					gettingTrackInfo = audioItem;
					showDialog( DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		AudioItem audioItem;

		switch ( groupId)
		{
		// The sound actions all follow the same two steps: the write-settings grant first, either
		// already held or asked for, then the storage permission inside setWithStoragePermission.
		case CONTEXT_MENU_GROUP_SET_RINGTONE:

			if ( ringtoneEnabled)
			{
				if ( canWriteSettings())
				{
					setWithStoragePermission( REQUEST_RINGTONE, position);
				}
				else
				{
					requestWriteSettingsPermission( REQUEST_RINGTONE, position);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:

			if ( notificationEnabled)
			{
				if ( canWriteSettings())
				{
					setWithStoragePermission( REQUEST_NOTIFICATION_SOUND, position);
				}
				else
				{
					requestWriteSettingsPermission( REQUEST_NOTIFICATION_SOUND, position);
				}
			}
			break;

		case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:

			if ( alarmEnabled)
			{
				if ( canWriteSettings())
				{
					setWithStoragePermission( REQUEST_ALARM_SOUND, position);
				}
				else
				{
					requestWriteSettingsPermission( REQUEST_ALARM_SOUND, position);
				}
			}
			break;

		// Shares the row's now-playing text as plain text through the system chooser; missing
		// playlist or item shows a toast instead.
		case CONTEXT_MENU_GROUP_SHARE_TRACK:

			if ( shareEnabled)
			{
				Intent intent = null;

				if ( playlist != null)
				{
					audioItem = playlist.getItem( position);
					if ( audioItem != null)
					{
						String shareText = getNowPlayingText( audioItem);

						// Falls back to naming the app when the built text is empty.
						if ( shareText.length() == 0)
						{
							shareText = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId));
						}

						intent = new Intent( Intent.ACTION_SEND);
						intent.setType( "text/plain");
						intent.putExtra( Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if ( intent != null)
				{
					startActivity( intent);
				}
			}
			break;

		// Downloads the track and has the cache service fire a pending play intent when ready;
		// live and non-cacheable items do nothing.
		case CONTEXT_MENU_GROUP_PLAY_TRACK:

			if ( playlist != null)
			{
				audioItem = playlist.getItem( position);
				if ( audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
				{
					// A fresh request code per PendingIntent keeps intents that differ only in
					// extras from being merged into one, since PendingIntent matching ignores
					// extras.
					int requestCode = IdGenerator.next();

					final Playlist currentPlaylist = playlist;
					final String trackTitle = audioItem.title;

					Intent playTrackIntent = new Intent( "com.dev.app.mohamed.fo2ad.audio.action.PLAY", null, this, AudioService.class);

					playTrackIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", position);
					playTrackIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);

					if ( currentPlaylist != null)
					{
						playTrackIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playTrackIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYLIST_MANAGER_PREFIX", Audio467754_PlaylistManager.getActionPrefix());

					if ( trackTitle != null && !trackTitle.isEmpty())
					{
						playTrackIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.TITLE", trackTitle);
					}

					Intent loadIntent = Audio467754_PlaylistManager.createLoadIntent( this, "Audio467754_playlist.json");

					// The service gets a way to reload this playlist file before playing, through
					// a second pending intent.
					playTrackIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0));

					// A null here means the pending intent could not be made, and the user is told
					// instead.
					PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, playTrackIntent, 0);

					if ( playPendingIntent == null)
					{
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// Download the track first and play it when it is ready.
					if ( cacheService != null)
					{
						cacheService.download( audioItem.uri, false, true, playPendingIntent);
					}
					else
					{
						Intent downloadIntent = new Intent( "com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						downloadIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", true);
						downloadIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.AUTOPLAY_INTENT", playPendingIntent);

						startService( downloadIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		// Queues a background download through the bound service, or through a started service
		// when not bound.
		case CONTEXT_MENU_GROUP_CACHE_TRACK:

			if ( playlist != null)
			{
				audioItem = playlist.getItem( position);

				if ( audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
				{
					if ( cacheService != null)
					{
						cacheService.queueDownload( audioItem.uri);
					}
					else
					{
						Intent intent = new Intent( "com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.FROM_URI", audioItem.uri);
						intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", false);

						startService( intent);
					}
				}
			}
			return true;

		// Needs the bound cache service; without it the request is dropped.
		case CONTEXT_MENU_GROUP_CANCEL_CACHE:

			if ( playlist != null && cacheService != null)
			{
				audioItem = playlist.getItem( position);

				if ( audioItem != null)
				{
					cacheService.cancelDownload( audioItem.uri);
				}
			}
			return true;

		// Start and resume both go through playTrack with the row's index.
		case CONTEXT_MENU_GROUP_START_TRACK:
		case CONTEXT_MENU_GROUP_RESUME_TRACK:

			playTrack( position);

			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when the row is the current track of the playlist the service is
		// on; other rows do nothing.
		case CONTEXT_MENU_GROUP_PAUSE_TRACK:

			if ( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist()) && playlist.isCurrentIndex( position))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay( false);
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;

		case CONTEXT_MENU_GROUP_STOP_TRACK:

			if ( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist()) && playlist.isCurrentIndex( position))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay( false);
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;

		// On the service's current row this seeks to 0 and clears saved progress; on other rows
		// only the saved progress is cleared, and that needs the cache service.
		case CONTEXT_MENU_GROUP_REWIND_TRACK:

			if ( audioService != null && playlist != null)
			{
				boolean changed = false;

				if ( playlist.matches( audioService.getPlaylist()) && playlist.isCurrentIndex( position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay( false);
					audioService.seekTo( 0);

					if ( cacheService != null)
					{
						cacheService.setItemProgress( playlist.getUri( position), 0);
					}
					changed = true;
				}
				else if ( cacheService != null)
				{
					// Resets the stored resume position so the row starts from the beginning next
					// time.
					cacheService.setItemProgress( playlist.getUri( position), 0);
					changed = true;
				}

				if ( changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if ( adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		// Removes the cached file through the bound service or through a started service with the
		// DELETE action.
		case CONTEXT_MENU_GROUP_DELETE_TRACK:

			if ( playlist != null)
			{
				audioItem = playlist.getItem( position);

				if ( audioItem != null)
				{
					if ( cacheService != null)
					{
						cacheService.deleteCached( audioItem.uri);
					}
					else
					{
						Intent intent = new Intent( "com.dev.app.mohamed.fo2ad.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.FROM_URI", audioItem.uri);

						startService( intent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected( item);
		}

		// Reached after the four sound and share cases, which break out of the switch; the rest
		// return directly.
		return true;
	}

	/**
	 * Builds the controls and list, restores track-info and menu state from the bundle, then
	 * either loads or builds the playlist. When the manager service is already loading or
	 * expanding, it only marks the refresh state and waits for that service's broadcast.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance( this);

		setToolbarTitle( R.string.Audio467754_activity_title);

		// Swaps the stub for the music-controls layout; the stub is hidden if inflation returns
		// nothing.
		ViewStub musicControlsStub = (ViewStub) findViewById( R.id.music_controls);
		if ( musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource( R.layout.music_controls);
			// With NO_ID the inflated root keeps the id set in its own layout.
			musicControlsStub.setInflatedId( View.NO_ID);

			if ( musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility( View.GONE);
			}
		}

		if ( playButton == null)
		{
			playButton = (ImageButton) findViewById( R.id.play);
		}
		if ( playButton != null)
		{
			playButton.setOnClickListener( this);
		}
		if ( pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById( R.id.pause);
		}
		if ( pauseButton != null)
		{
			pauseButton.setOnClickListener( this);
		}

		ImageButton prevButton = (ImageButton) findViewById( R.id.prev);
		if ( prevButton != null)
		{
			prevButton.setOnClickListener( this);
		}

		ImageButton nextButton = (ImageButton) findViewById( R.id.next);
		if ( nextButton != null)
		{
			nextButton.setOnClickListener( this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle);
		if ( shuffleButton != null)
		{
			shuffleButton.setOnClickListener( this);
		}

		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat);
		if ( repeatButton != null)
		{
			repeatButton.setOnClickListener( this);
		}

		// The recycler is used without a null check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById( R.id.recycler);
		recyclerView.setHasFixedSize( true);

		layoutManager = new LinearLayoutManager( this);
		recyclerView.setLayoutManager( layoutManager);

		if ( appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId( this);
		}

		// True when the info dialog was open or a lookup was pending; it makes the playlist load
		// below use a maximum age of 0.
		boolean hadTrackInfo;

		// Only a recreated activity has these values; a fresh start leaves them at their defaults.
		if ( savedInstanceState != null)
		{
			hadTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo");
			showingTrackInfo = hadTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo");
			if ( gettingTrackInfo != null)
			{
				hadTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString( "StatusText");
			if ( statusText != null)
			{
				setTrackTitle( statusText);
			}

			refreshing = savedInstanceState.getBoolean( "StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable");
		}
		else
		{
			hadTrackInfo = false;
		}

		// A fresh intent with no AutoPlayTrack extra leaves autoPlayTrack at -1.
		final Intent intent = getIntent();

		if ( intent != null)
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1);
			intent.getBooleanExtra( "fromNotification", false);
		}

		// Starts false here; refreshList and onServiceConnected test it.
		playFirstPending = false;
		// The manager service is idle, so this activity starts the load itself.
		if ( !Audio467754_PlaylistManager.isLoadingOrExpanding( this))
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio467754_track_types, R.array.Audio467754_track_files);

			if ( playlistExpandable)
			{
				needRefresh = true;
				// Example: a fresh launch passes 86400000 ms (24 hours); a recreation with the
				// info dialog open or a lookup pending passes 0.
				startPlaylistLoad( !showingTrackInfo && !hadTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built at once from the resource arrays and shown
				// without waiting on any service.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander( this);
				playlistBuilder.key = "Audio467754/playlist_895959_532887_467754";

				Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources( this, R.array.Audio467754_track_files, R.array.Audio467754_track_titles, R.array.Audio467754_track_descriptions, R.array.Audio467754_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else
		{
			// A restored bundle already holds both flags, so they are worked out only on a fresh
			// start.
			if ( savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio467754_track_types, R.array.Audio467754_track_files);
				needRefresh = playlistExpandable;
			}

			// A running expansion shows the busy indicator; its PLAYLIST_EXPANDED broadcast later
			// stops it.
			if ( Audio467754_PlaylistManager.isExpanding( this))
			{
				startRefreshing();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC);

		AdManager.loadInto( this, (LinearLayout) findViewById( R.id.contentAdLayout));

		// The rotation is read once here and kept in the field.
		final Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null)
		{
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the color from the toolbar theme until
		// onToolbarSwatchReady provides one.
		applyToolbarColor( -1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
	 * the progress dialog is indeterminate and cancellable.
	 */
	@Override
	protected Dialog onCreateDialog( int id)
	{
		switch ( id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from( this).inflate( R.layout.audio_track_info, null);

			return new AlertDialog.Builder( this)
			.setView( trackInfoView)
			.setPositiveButton( android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which)
					{
						// OK and cancel both clear the flag, so a closed dialog is not refilled or
						// saved as open.
						showingTrackInfo = false;
					}
				}
			)
			.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}
			)
			.create();

		// Created empty; onPrepareDialog starts the lookup each time it is shown.
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog( this);

			progressDialog.setMessage( getString( R.string.getting_track_info));
			progressDialog.setIndeterminate( true);

			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialogInterface)
					{
						// Only a running lookup is cancelled, with interruption, and then the
						// dialog is removed and the pending item cleared.
						if ( infoTask != null)
						{
							infoTask.cancel( true);
							infoTask = null;

							gettingTrackInfo = null;
							removeDialog( DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
			);

			return progressDialog;

		default:
			return super.onCreateDialog( id);
		}
	}

	/**
	 * Keeps the share action as an always-visible icon or removes it, keeps the refresh item only
	 * when needRefresh is set, and replays a busy-indicator request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate( R.menu.audio_list_options_menu, menu);

		// showShareAction is initialised to true and never changed in this class.
		if ( showShareAction)
		{
			MenuItem shareItem = menu.findItem( R.id.share);
			if ( shareItem != null)
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null)
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon( R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share);
		}

		// Removing the refresh item also clears refreshItem, so startRefreshing then only records
		// the request.
		if ( needRefresh)
		{
			refreshItem = menu.findItem( R.id.refresh);

			// The deferred request is shown now that the menu item exists.
			if ( refreshing)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshItem = null;

			menu.removeItem( R.id.refresh);
		}

		return super.onCreateOptionsMenu( menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadInto( this, (LinearLayout) findViewById( R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and clears the item so a late callback finds nothing pending.
	 */
	@Override
	protected void onDestroy()
	{
		if ( infoTask != null)
		{
			infoTask.cancel( true);
			infoTask = null;
		}

		gettingTrackInfo = null;

		// Dropped so code reached after destruction sees no service.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat options need a playlist, and otherwise fall through to the superclass; shuffle
	 * options set the mode and still pass the event to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem option)
	{
		boolean dealt;

		switch ( option.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			dealt = true;
			break;

		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			dealt = true;
			break;

		// Each repeat option changes the mode without a toast.
		case R.id.repeat_mode_all:
			if ( playlist != null)
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
				dealt = true;
				break;
			}
			dealt = false;
			break;

		case R.id.repeat_mode_off:
			if ( playlist != null)
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null);
				dealt = true;
				break;
			}
			dealt = false;
			break;

		case R.id.repeat_mode_single:
			if ( playlist != null)
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
				dealt = true;
				break;
			}
			dealt = false;
			break;

		// Prefers the service's now-playing text when it has a prepared track, appending the
		// stream uri when the current item is a stream; otherwise it uses the playlist's current
		// item, and finally names the app.
		case R.id.share:
			String shortTitle = "";

			// Only a prepared service has a track to describe.
			if ( audioService != null && audioService.isPrepared())
			{
				String trackTitle = audioService.getNowPlayingText();
				if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track)))
				{
					shortTitle = getString( R.string.listening_to, trackTitle);
				}

				AudioItem item = audioService.getCurrentItem();
				if ( item != null && item.isStream())
				{
					// A stream's uri is added even when there is no title text.
					if ( shortTitle.length() > 0)
					{
						shortTitle += " ";
					}
					shortTitle += item.uri;
				}
			}
			else if ( playlist != null && playlist.getCurrentIndex() != -1)
			{
				shortTitle = getNowPlayingText( playlist.getCurrentItem());
			}

			// Empty text at this point falls back to naming the app.
			if ( shortTitle.length() == 0)
			{
				shortTitle = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId));
			}

			Intent intent = new Intent( Intent.ACTION_SEND);
			intent.setType( "text/plain");
			intent.putExtra( Intent.EXTRA_TEXT, shortTitle);

			startActivity( intent);
			dealt = true;
			break;

		// dealt stays false, so the superclass also sees this option.
		case R.id.shuffle_mode_off:
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null);
			dealt = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null);
			dealt = false;
			break;

		case R.id.stop:
			if ( audioService != null)
			{
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass()));
			}
			dealt = true;
			break;

		default:
			dealt = false;
			break;
		}

		// Unhandled options go to the superclass and return its result.
		if ( !dealt)
		{
			return super.onOptionsItemSelected( option) ? true : false;
		}

		return true;
	}

	/**
	 * Saves the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainInstance = false;
	}

	/**
	 * For the info dialog it shows each section only when its text is non-empty; for the progress
	 * dialog it starts the lookup that fits the item: network status for live items, asset
	 * metadata for bundled files, and a fetch by uri otherwise.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog)
	{
		super.onPrepareDialog( id, dialog);

		// Filled only while showingTrackInfo is set, which happens after fillTrackInfo has run.
		if ( id == DIALOG_TRACK_INFO)
		{
			if ( showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text);
				if ( titleTextView != null)
				{
					titleTextView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title));
				}

				// Each section, here the artist, has a heading, a divider and a text view that are
				// shown or hidden together.
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading);
				View artistLine = trackInfoView.findViewById( R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById( R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if ( artistHeading != null)
					{
						artistHeading.setVisibility( View.VISIBLE);
					}
					if ( artistLine != null)
					{
						artistLine.setVisibility( View.VISIBLE);
					}
					if ( artistTextView != null)
					{
						artistTextView.setText( trackInfoArtist);
						artistTextView.setVisibility( View.VISIBLE);
					}
				}
				else
				{
					if ( artistHeading != null)
					{
						artistHeading.setVisibility( View.GONE);
					}
					if ( artistLine != null)
					{
						artistLine.setVisibility( View.GONE);
					}
					if ( artistTextView != null)
					{
						artistTextView.setVisibility( View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById( R.id.album_heading);
				View albumLine = trackInfoView.findViewById( R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById( R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if ( albumHeading != null)
					{
						albumHeading.setVisibility( View.VISIBLE);
					}
					if ( albumLine != null)
					{
						albumLine.setVisibility( View.VISIBLE);
					}
					if ( albumTextView != null)
					{
						albumTextView.setText( trackInfoAlbum);
						albumTextView.setVisibility( View.VISIBLE);
					}
				}
				else
				{
					if ( albumHeading != null)
					{
						albumHeading.setVisibility( View.GONE);
					}
					if ( albumLine != null)
					{
						albumLine.setVisibility( View.GONE);
					}
					if ( albumTextView != null)
					{
						albumTextView.setVisibility( View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading);
				View yearLine = trackInfoView.findViewById( R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById( R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if ( yearHeading != null)
					{
						yearHeading.setVisibility( View.VISIBLE);
					}
					if ( yearLine != null)
					{
						yearLine.setVisibility( View.VISIBLE);
					}
					if ( yearTextView != null)
					{
						yearTextView.setText( trackInfoYear);
						yearTextView.setVisibility( View.VISIBLE);
					}
				}
				else
				{
					if ( yearHeading != null)
					{
						yearHeading.setVisibility( View.GONE);
					}
					if ( yearLine != null)
					{
						yearLine.setVisibility( View.GONE);
					}
					if ( yearTextView != null)
					{
						yearTextView.setVisibility( View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if ( shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility( View.VISIBLE);
					}
					if ( shoutcastLine != null)
					{
						shoutcastLine.setVisibility( View.VISIBLE);
					}
					if ( shoutcastTextView != null)
					{
						shoutcastTextView.setText( trackInfoShoutcast);
						shoutcastTextView.setVisibility( View.VISIBLE);
					}
				}
				else
				{
					if ( shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility( View.GONE);
					}
					if ( shoutcastLine != null)
					{
						shoutcastLine.setVisibility( View.GONE);
					}
					if ( shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility( View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById( R.id.description_line);
				TextView textView = (TextView) trackInfoView.findViewById( R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if ( descriptionHeading != null)
					{
						descriptionHeading.setVisibility( View.VISIBLE);
					}
					if ( descriptionLine != null)
					{
						descriptionLine.setVisibility( View.VISIBLE);
					}
					if ( textView != null)
					{
						textView.setText( trackInfoDescription);
						textView.setVisibility( View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling earlier would be clamped to the old height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview);
						if ( scrollView != null)
						{
							// Restore the scroll position once the layout is done.
							scrollView.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if ( descriptionHeading != null)
					{
						descriptionHeading.setVisibility( View.GONE);
					}
					if ( descriptionLine != null)
					{
						descriptionLine.setVisibility( View.GONE);
					}
					if ( textView != null)
					{
						textView.setVisibility( View.GONE);
					}
				}
			}
		}
		else if ( id == DIALOG_GETTING_TRACK_INFO)
		{
			// A null item, for example after a cancelled lookup, leads to the toast path at the
			// end.
			final AudioItem audioItem = gettingTrackInfo;

			if ( audioItem != null)
			{
				// Live items get a network status lookup unless their uri equals lastBadHtml, in
				// which case they are shown at once with empty metadata.
				if ( audioItem.source.isLive())
				{
					// infoTask is set before execute so a cancel from the dialog can reach it.
					if ( isDifferentFromLastBad( audioItem.uri))
					{
						gettingTrackInfo = audioItem;

						MetadataHtmlTask shoutcastFetchTask = new MetadataHtmlTask( new Audio467754MetadataCallback( this, audioItem));
						infoTask = shoutcastFetchTask;
						shoutcastFetchTask.execute( audioItem.uri);
						return;
					}

					// Shown through the same path as a finished lookup, with the empty metadata
					// instance.
					showTrackInfo( audioItem, TrackMetadata.empty());
					return;
				}

				gettingTrackInfo = audioItem;

				Audio467754TrackInfoCallback metadataTaskCallback = new Audio467754TrackInfoCallback( this, audioItem);

				// Bundled assets are opened here on the UI thread, and the task reads metadata
				// from the file descriptor.
				if ( audioItem.isAsset())
				{
					AssetLoadTask assetMetadataTask = new AssetLoadTask( metadataTaskCallback);
					infoTask = assetMetadataTask;

					try
					{
						String filename = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String path = folder != null && !"".equals( folder) ? folder + "/" + filename : filename;
						assetMetadataTask.execute( getAssets().openFd( path));
						return;
					}
					catch ( IOException ioEx)
					{
						ioEx.printStackTrace();

						infoTask = null;
						gettingTrackInfo = null;

						if ( handler != null)
						{
							// The track is shown without lookup data.
							handler.post( new Audio467754ShowTrackInfoTask( this, audioItem));
						}
						return;
					}
				}

				// Any other item is looked up from its uri.
				MetadataFetchTask fileMetadataTask = new MetadataFetchTask( metadataTaskCallback);
				infoTask = fileMetadataTask;
				fileMetadataTask.execute( audioItem.uri);
				return;
			}

			// With nothing to fetch, the progress dialog is removed in a posted step rather than
			// during its own preparation, and the user is told.
			if ( handler != null)
			{
				handler.post( new Audio467754ToastTask( this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu)
	{
		MenuItem submenuItem = menu.findItem( R.id.shuffle_mode);

		if ( submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();

			if ( submenu != null)
			{
				// SEQUENTIAL checks the off entry; any other mode checks the on entry.
				MenuItem setShuffleModeItem = submenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ( setShuffleModeItem != null)
				{
					setShuffleModeItem.setChecked( true);
				}
			}
		}

		submenuItem = menu.findItem( R.id.repeat_mode);

		if ( submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();

			if ( submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Defaults to the off entry for OFF and any other value.
				int id = R.id.repeat_mode_off;

				switch ( repeatMode)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem repeatModeItem = submenu.findItem( id);
				if ( repeatModeItem != null)
				{
					repeatModeItem.setChecked( true);
				}
			}
		}

		return super.onPrepareOptionsMenu( menu);
	}

	/**
	 * The request code is the REQUEST_* value set in setWithStoragePermission; a granted first
	 * result sets the sound for pendingPosition.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults)
	{
		switch ( requestCode)
		{
		case REQUEST_RINGTONE:
			if ( grantResults.length > 0 && grantResults[ 0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound( pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_NOTIFICATION_SOUND:
			if ( grantResults.length > 0 && grantResults[ 0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound( pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_ALARM_SOUND:
			if ( grantResults.length > 0 && grantResults[ 0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound( pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults);
			break;
		}

		// Cleared on every result, granted or not, including codes passed to the superclass.
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * When returning to an expandable playlist, a saved expansion is run again and a saved file is
	 * reloaded if it is not older than 24 hours.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable)
		{
			AdManager.refresh();

			// Statuses other than EXPANDED and SAVED do nothing here.
			PlaylistStatus status = Audio467754_PlaylistManager.readStatus( this);

			if ( status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad( 86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle state)
	{
		super.onRestoreInstanceState( state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the info-dialog state, the pending lookup item, menu flags and status text for
	 * onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState)
	{
		super.onSaveInstanceState( savedInstanceState);

		if ( gettingTrackInfo != null)
		{
			savedInstanceState.putParcelable( "GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString( "LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the last stored value is saved.
		if ( showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview);
			if ( scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear);
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshing);
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString( "StatusText", statusText);
	}

	/**
	 * Binds the player service once and the cache service, registers the three receivers only when
	 * not yet registered, then syncs the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start, so a preference change made elsewhere takes effect here.
		streamType = PodcastPreferences.getPlayerType( this);

		// Skipped while a bind is already pending from playTrack or an earlier onStart.
		if ( !playerBound && !playerBindRequested)
		{
			playerBindRequested = true;

			// Binding with BIND_AUTO_CREATE creates the service if needed, but does not deliver
			// this intent to onStartCommand.
			Intent playerStartIntent = new Intent( "com.dev.app.mohamed.fo2ad.audio.action.START", null, this, AudioService.class);
			playerStartIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
			bindService( playerStartIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache binding connects asynchronously, and cacheConnection starts the sync task once
		// it does.
		if ( !cacheBound)
		{
			bindService( new Intent( this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with the local broadcast manager, so only broadcasts sent
		// inside this app reach them.
		if ( audioServiceReceiver == null)
		{
			IntentFilter filterAudioService = new IntentFilter( "com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED");
			filterAudioService.addAction( "com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterAudioService.addAction( "com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED");
			filterAudioService.addAction( "com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED");
			filterAudioService.addAction( "com.dev.app.mohamed.fo2ad.broadcast.ERROR");
			filterAudioService.addCategory( Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver( audioServiceReceiver, filterAudioService);
			}
		}

		if ( setRingtoneReceiver == null)
		{
			IntentFilter filterSetRingtoneService = new IntentFilter( "com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET");
			filterSetRingtoneService.addAction( "com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR");
			filterSetRingtoneService.addCategory( Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filterSetRingtoneService);
			}
		}

		if ( playlistManagerReceiver == null)
		{
			IntentFilter filterPlaylistManagerService = new IntentFilter( "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filterPlaylistManagerService.addAction( "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filterPlaylistManagerService.addAction( "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filterPlaylistManagerService.addAction( "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filterPlaylistManagerService.addAction( "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.broadcast.ERROR");
			filterPlaylistManagerService.addCategory( Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filterPlaylistManagerService);
			}
		}

		// Runs before the service connects, so it usually shows the empty state until
		// onServiceConnected calls it again.
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist when the manager service is idle, cancels the sync task,
	 * unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager service is saving or expanding, so a save does not start on
		// top of one.
		if ( playlistExpandable && !Audio467754_PlaylistManager.isSavingOrExpanding( this))
		{
			savePlaylist();
		}

		if ( cacheSyncTask != null)
		{
			cacheSyncTask.cancel( true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection has not arrived yet.
		if ( playerBindRequested)
		{
			unbindService( playerConnection);
			playerBound = false;
			playerBindRequested = false;
		}

		if ( cacheBound)
		{
			unbindService( cacheConnection);
			cacheBound = false;
		}

		if ( audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so they are looked up again after restart; setTrackTitle and updatePlayerUi do
		// that.
		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
	}

	/**
	 * Background -1 means no swatch color: the control bar keeps its color, while the foreground
	 * still goes through applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady( int backgroundColor, int foregroundColor)
	{
		// The background color is applied to the music-controls bar.
		if ( backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls);
			if ( musicControls != null)
			{
				musicControls.setBackgroundColor( toolbarColor);
			}
		}
		applyToolbarColor( foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( !"com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET".equals( action))
			{
				"com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR".equals( action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's and is synced with the player; a missing saved file triggers expansion; expansion
	 * errors end the busy indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent)
		{
			String action = intent.getAction();

			// A successful load adopts the playlist, applies the stored modes, syncs the player,
			// redraws, saves the playlist back and refreshes the controls.
			if ( "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action))
			{
				boolean reloading = true;
				// && binds tighter than ||, so reloading is false only when there is no service or
				// the service holds a playlist that does not match; a service with no playlist
				// still counts as reloading.
				if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches( playlist))
				{
					reloading = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio467754_PlaylistManager.getCurrentPlaylist();

				if ( loadedPlaylist != null)
				{
					// Modes come from preferences, not from the loaded file, so user choices
					// survive a reload.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Must run before refreshList so pending auto-play sees the service's updated
					// list.
					syncServicePlaylist( playlist);

					refreshList();

					updateIndicators();

					savePlaylist();

					// Here the service is not null, since reloading is false whenever it is.
					if ( reloading)
					{
						audioService.setPlaylist( playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					if ( audioService != null && playlistIsPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
				return;
			}

			// No saved playlist could be loaded, so it is built from resources.
			if ( "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action))
			{
				expandPlaylist();
				return;
			}

			// Same hand-over as the load case, without saving back or refreshing the controls, and
			// the busy indicator is always stopped.
			if ( "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action))
			{
				boolean reloading = true;
				if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches( playlist))
				{
					reloading = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio467754_PlaylistManager.getCurrentPlaylist();

				if ( loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist);

					refreshList();

					updateIndicators();

					if ( reloading)
					{
						audioService.setPlaylist( playlist);
						audioService.startIndex = 0;
					}
				}

				// Stopped even when no playlist was published.
				stopRefreshing();
				return;
			}

			// Only ERROR broadcasts reach the status switch; PLAYLIST_SAVED and other actions do
			// nothing.
			if ( !"com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action)
					&& "com.dev.app.mohamed.fo2ad.Audio467754.PlaylistManager.broadcast.ERROR".equals( action))
			{
				String status = intent.getStringExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS");

				if ( status != null)
				{
					// valueOf throws if the status text names no PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status);

					switch ( playlistStatus)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshing();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from player broadcasts, but only while the service is on this
	 * activity's playlist; broadcasts about other playlists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent)
		{
			String action = intent.getAction();

			// Also drops every broadcast while no service is bound.
			if ( !playlistIsPlaying())
			{
				return;
			}

			if ( "com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED".equals( action))
			{
				String stateStr = intent.getStringExtra( "com.dev.app.mohamed.fo2ad.extra.STATE");

				intent.getIntExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);

				// The STATE extra must be present and name a PlaybackState constant, or valueOf
				// throws.
				switch ( AudioService.PlaybackState.valueOf( stateStr))
				{
				case Preparing:
					if ( audioService != null)
					{
						setTrackTitle( audioService.getNowPlayingText());
					}

					updatePlayPauseButtons( true);

					stopBlink();

					if ( seekBar != null)
					{
						seekBar.setProgress( 0);
					}

					setCurrentTime( "0:00");
					break;

				case Stopped:
					resetProgress();

					updatePlayPauseButtons( false);

					stopBlink();

					if ( statusText != null && !statusText.equals( getString( R.string.no_track)))
					{
						setTrackTitle( "");
					}
					break;

				case Playing:
					updatePlayerUi();

					updatePlayPauseButtons( true);

					stopBlink();
					break;

				case Paused:
					updatePlayPauseButtons( false);

					startBlink();
					break;

				default:
					break;
				}

				// Every state change redraws the list so the row badges follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if ( adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Moves the seek bar and label to the position sent in the broadcast, with 0 when the
			// extra is missing.
			if ( "com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED".equals( action))
			{
				if ( seekBar != null)
				{
					int newPosition = intent.getIntExtra( "com.dev.app.mohamed.fo2ad.extra.SEEK_POSITION", 0);

					seekBar.setProgress( newPosition);

					setCurrentTime( TimeFormatter.format( newPosition));
				}
				return;
			}

			// An empty text shows no_track; while the service is stopped and a real title is up,
			// the title is blanked, matching the Stopped branch above.
			if ( "com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action))
			{
				String nowPlayingText = intent.getStringExtra( "com.dev.app.mohamed.fo2ad.extra.NOW_PLAYING_TEXT");

				if ( nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString( R.string.no_track);
				}
				else if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle( nowPlayingText);
				return;
			}

			// Only ERROR broadcasts with a message change the title; TRACK_CHANGED does nothing
			// here.
			if ( !"com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED".equals( action)
					&& "com.dev.app.mohamed.fo2ad.broadcast.ERROR".equals( action))
			{
				String message = intent.getStringExtra( "com.dev.app.mohamed.fo2ad.extra.ERROR_MESSAGE");
				if ( message != null)
				{
					setTrackTitle( message);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the background loop reads the playlist and both services
		 * through it.
		 */
		Audio467754 activity;

		/**
		 * Runs off the UI thread and returns whether any cache entry was changed. Without a player
		 * service, only the download flags are reconciled.
		 */
		@Override
		protected final Object doInBackground( Object[] objects)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ( currentPlaylist != null && activity.cacheService != null)
			{
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean autoDownloadQueued = CacheSettings.isAutoDownload();

				if ( activity.audioService != null)
				{
					// Rows are compared against the playing item only when the service is on this
					// playlist; otherwise an empty item stands in, so no row counts as the same.
					boolean isPlayingThisPlaylist = activity.playlist.matches( activity.audioService.getPlaylist());

					// playingItem is used by isSameAs in the loop below.
					AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					// isCancelled is checked on every row, so the cancel from onStop ends the loop
					// early.
					for ( int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem( i);

						if ( audioItem != null)
						{
							String filename = audioItem.uri;

							boolean sameItem = audioItem.isSameAs( playingItem);

							if ( activity.cacheService.hasItem( filename))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem( filename);

								// A pinned entry loses its downloaded mark when caching is off or
								// its file is gone.
								if ( cacheItem.pinned)
								{
									if ( !( keepDownloads && activity.cacheFileExists( cacheItem.path)))
									{
										activity.cacheService.setItemDownloaded( filename, false);
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned downloaded entry is confirmed when caching is on
									// and its file exists, and otherwise reset to NONE; either way
									// it counts as a change.
									if ( keepDownloads && activity.cacheFileExists( cacheItem.path))
									{
										activity.cacheService.setItemDownloaded( filename, true);
									}
									else
									{
										activity.cacheService.setItemStatus( filename, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, queued entries are queued again if they
								// are cacheable and not live.
								if ( autoDownloadQueued && state == CacheItem.CacheState.QUEUED)
								{
									if ( audioItem.isCacheable() && !audioItem.source.isLive())
									{
										activity.cacheService.queueDownload( audioItem.uri);
									}
								}
								else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && ( !isPlayingThisPlaylist || !sameItem))
								{
									// An entry still marked playing or streaming that is not the
									// service's current item is marked stopped.
									activity.cacheService.setItemStatus( filename, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left unchanged when stopped.
							if ( isPlayingThisPlaylist && sameItem)
							{
								CacheItem.CacheState newState;

								if ( activity.audioService.isPlaying())
								{
									if ( activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// Stopped player: nothing is written for the current item.
									if ( !activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setItemStatus( filename, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Same download reconciliation as above, without the playback states.
					int count = activity.playlist.size();

					for ( int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem( i);

						if ( audioItem != null)
						{
							String filename = audioItem.uri;

							if ( activity.cacheService.hasItem( filename))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem( filename);

								// A pinned entry with its file present and caching on is left
								// alone.
								if ( cacheItem.pinned)
								{
									if ( keepDownloads && activity.cacheFileExists( cacheItem.path))
									{
										continue;
									}
									activity.cacheService.setItemDownloaded( filename, false);
								}
								else
								{
									// Unpinned entries in any state other than DOWNLOADED are
									// skipped.
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if ( keepDownloads && activity.cacheFileExists( cacheItem.path))
									{
										activity.cacheService.setItemDownloaded( filename, true);
									}
									else
									{
										activity.cacheService.setItemStatus( filename, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// Boxed for the untyped AsyncTask; onPostExecute unboxes it.
			return new Boolean( changed);
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Runs on the UI thread and redraws the list only when something changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute( Object result)
		{
			Boolean changed = (Boolean) result;

			// After a cancel AsyncTask calls onCancelled instead, and the isCancelled check guards
			// this path as well.
			if ( !isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if ( adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

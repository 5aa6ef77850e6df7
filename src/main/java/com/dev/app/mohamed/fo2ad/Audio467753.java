/*
 * An Android activity that lists the tracks of one playlist, drives a bound playback service and
 * keeps a bound cache service's per-track records in step with it. onStart binds AudioService and
 * AudioCacheService and registers local broadcast receivers. Playback broadcasts update the seek
 * bar, time labels, title and play/pause buttons, while playlist-manager broadcasts swap in a
 * loaded or expanded playlist and hand it to the service. The playlist is built straight from
 * resource arrays, or, when expandable, loaded from and saved to a JSON file by
 * Audio467753_PlaylistManager, which receives and returns the playlist through its static
 * current-playlist accessors. Repeat and shuffle modes live in a named preferences file and are
 * reapplied to the icons, the playlist and the service. Context menu entries set a track as a
 * ringtone through a chain of permission prompts, share it, manage cache downloads, or open a
 * track info dialog that background metadata tasks fill.
 */
package com.dev.app.mohamed.fo2ad;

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

public class Audio467753
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener
{
	/**
	 * Receives the playback service's local broadcasts, registered in onStart and unregistered in
	 * onStop, and mirrors each one onto the controls.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// Every action is dropped unless the service is playing this activity's playlist, so
			// playback started from another screen does not move this screen's seek bar, title or
			// buttons.
			if ( !isActivePlaylist() )
			{
				return;
			}

			if ( "com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED".equals( action ) )
			{
				String state = intent.getStringExtra( "com.dev.app.mohamed.fo2ad.extra.STATE" );
				intent.getIntExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0 );

				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the state extra is missing, so the sender must put a
				// constant name of AudioService.PlaybackState in the extra.
				switch ( AudioService.PlaybackState.valueOf( state ) )
				{
					case Playing:
					{
						updateViews();
						updatePlayControls( true );
						stopBlink();
						break;
					}
					// A new track is loading: the title is taken from the service, and the bar and
					// elapsed time drop to zero until position broadcasts arrive.
					case Preparing:
						if ( audioService != null )
						{
							setTitle( audioService.getNowPlayingText() );
						}
						updatePlayControls( true );
						stopBlink();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					// On pause the play button returns and the elapsed-time label starts blinking;
					// the Playing, Preparing and Stopped branches call stopBlink to end it.
					case Paused:
						updatePlayControls( false );
						if ( blinker != null )
						{
							blinker.start();
						}
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again here before being reset.
						if ( seekBar == null )
						{
							seekBar = (SeekBar)findViewById( R.id.seekbar );
						}
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						updatePlayControls( false );
						stopBlink();
						// The title is blanked only when it shows something other than the
						// no-track text, which leaves the label that updateViews sets in place.
						if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTitle( "" );
						}
						break;
				}
				// All rows are rebound after any state change, so the list is redrawn even for a
				// transition that does not change a row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					// A missing extra gives 0, which moves the bar to the start and shows the
					// elapsed time formatted from 0.
					int position = intent.getIntExtra( "com.dev.app.mohamed.fo2ad.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position ) );
				}
			}
			else if ( "com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String text = intent.getStringExtra( "com.dev.app.mohamed.fo2ad.extra.NOW_PLAYING_TEXT" );
				// An empty or missing text becomes the no-track string. When the service is
				// stopped and the title already shows something else, the new text is replaced by
				// an empty title, so a stopped player does not display a fresh track name.
				if ( ( text == null ) || ( text.length() == 0 ) )
				{
					text = getString( R.string.no_track );
				}
				else if ( ( audioService != null ) && ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) )
				{
					if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
					{
						text = "";
					}
				}
				setTitle( text );
			}
			else if ( "com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.dev.app.mohamed.fo2ad.broadcast.ERROR".equals( action ) )
			{
				String message = intent.getStringExtra( "com.dev.app.mohamed.fo2ad.extra.ERROR_MESSAGE" );
				// The title shows the error message only when the broadcast carries one; otherwise
				// the title is left unchanged.
				if ( message != null )
				{
					setTitle( message );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions and unregistered
	 * in onStop; neither action changes the screen.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE requests that
	 * startLoadService, expandPlaylist and savePlaylist send.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or already plays a matching one, meaning the reloaded list should
				// become the service's list.
				boolean playThis = ( audioService != null )
						&& ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().matches( playlist ) );

				// The modes stored in preferences override the modes that came with the loaded
				// file, so the user's latest toggle is what the new playlist carries.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// The manager hands over its result through its static current playlist. A null
				// result leaves the screen as it was.
				Playlist newPlaylist = Audio467753_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist( playlist );

					// Scroll to the previous position in the RecyclerView
					refreshList();

					updateShuffleIcon( loadShuffleMode() );
					updateRepeatIcon( loadRepeatMode() );

					// Then save the playlist
					savePlaylist();

					// startIndex is reset to 0 each time the service is handed a playlist, in this
					// receiver as in every other place that calls setPlaylist in this class.
					if ( playThis )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}

					updateViews();

					// If the service is paused on this playlist, the elapsed time blinks again
					// after the views are rebuilt.
					if ( ( audioService != null ) && isActivePlaylist() )
					{
						if ( ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) && blinker != null )
						{
							blinker.start();
						}
					}
				}
			}
			else if ( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// When no saved file could be loaded, the list is rebuilt from the resource arrays
				// by an EXPAND request; its answer arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// This branch repeats the loaded branch without the save step, because the EXPAND
				// intent already asks the manager to save. The refresh spinner stops even when no
				// playlist came back.
				boolean playThis = ( audioService != null )
						&& ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().matches( playlist ) );

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio467753_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist( playlist );
					refreshList();
					updateShuffleIcon( loadShuffleMode() );
					updateRepeatIcon( loadRepeatMode() );

					if ( playThis )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The status travels as an enum name in a string extra, and valueOf throws on an
				// unknown name. Only ERROR_EXPANDING has a visible effect: it stops the spinner
				// that expandPlaylist started.
				String statusText = intent.getStringExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS" );
				PlaylistStatus status = ( statusText != null ) ? PlaylistStatus.valueOf( statusText ) : null;
				if ( status != null )
				{
					switch ( status )
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass over every playlist item that reconciles each cache record with the file on
	 * disk and with the service's current track. It returns whether any record changed, so that
	 * onPostExecute can redraw the list once.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * Must be set before execute(), as cacheConnection does; doInBackground dereferences it
		 * without a check.
		 */
		Audio467753 activity;

		@Override
		protected final Object doInBackground(Object... args)
		{
			boolean updateUi = false;	// Set this to true to refresh the UI afterwards

			if ( ( activity.playlist != null ) && ( activity.audioCacheService != null ) )
			{
				// With caching disabled, cleanup is false and every found test below fails: pinned
				// items are marked not downloaded and DOWNLOADED items fall back to NONE.
				boolean cleanup = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if ( activity.audioService != null )
				{
					// isPlaying here only means the service holds a matching playlist. When it
					// does not, items are compared against AudioItem.empty() instead of the
					// service's current item.
					boolean isPlaying = activity.playlist.matches( activity.audioService.getPlaylist() );
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int c = activity.playlist.size();
					// isCancelled is checked before each item, so the cancel(true) in onStop ends
					// the pass early instead of finishing the whole list.
					for ( int i = 0; ( i < c ) && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						String url = item.uri;
						boolean isCurrent = item.isSameAs( currentItem );
						if ( activity.audioCacheService.hasItem( url ) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
							// Pinned records are only downgraded here: when the file is absent, or
							// caching is off, they are marked not downloaded.
							if ( cacheItem.pinned )
							{
								boolean found = cleanup
										&& ( activity.audioCacheService != null )
										&& ( cacheItem.path != null )
										&& ( cacheItem.path.length() > 0 )
										&& new File( activity.audioCacheService.getCachePath( cacheItem.path ) ).exists();
								if ( !found )
								{
									activity.audioCacheService.setItemDownloaded( url, false );
									updateUi = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean found = cleanup
										&& ( activity.audioCacheService != null )
										&& ( cacheItem.path != null )
										&& ( cacheItem.path.length() > 0 )
										&& new File( activity.audioCacheService.getCachePath( cacheItem.path ) ).exists();
								if ( found )
								{
									activity.audioCacheService.setItemDownloaded( url, true );
								}
								else
								{
									activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
								}
								updateUi = true;
							}
							// With auto-download on, QUEUED records are queued again, but only for
							// cacheable items that are not live sources.
							if ( autoDownload && ( cacheItem.state == CacheItem.CacheState.QUEUED ) )
							{
								if ( item.isCacheable() && !item.source.isLive() )
								{
									activity.audioCacheService.queueDownload( item.uri );
								}
							}
							else if ( ( cacheItem.state == CacheItem.CacheState.PLAYING ) || ( cacheItem.state == CacheItem.CacheState.STREAMING ) )
							{
								if ( !isPlaying || !isCurrent )
								{
									activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );
									updateUi = true;
								}
							}
						}
						// The current track's mark follows the service even when the cache has no
						// record yet: STREAMING or PLAYING while sound plays, PAUSED while paused,
						// and untouched in any other state.
						if ( isCurrent && isPlaying )
						{
							CacheItem.CacheState newValue = null;
							if ( activity.audioService.isPlaying() )
							{
								if ( activity.audioService.isStreaming() )
								{
									newValue = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newValue = CacheItem.CacheState.PLAYING;
								}
							}
							else if ( activity.audioService.isPaused() )
							{
								newValue = CacheItem.CacheState.PAUSED;
							}
							if ( newValue != null )
							{
								activity.audioCacheService.setItemStatus( url, newValue );
								updateUi = true;
							}
						}
					}
				}
				else
				{
					// Without a bound playback service only the file checks run; playing marks are
					// left as they are.
					int c = activity.playlist.size();
					for ( int i = 0; ( i < c ) && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						String url = item.uri;
						if ( activity.audioCacheService.hasItem( url ) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
							if ( cacheItem.pinned )
							{
								boolean found = cleanup
										&& ( activity.audioCacheService != null )
										&& ( cacheItem.path != null )
										&& ( cacheItem.path.length() > 0 )
										&& new File( activity.audioCacheService.getCachePath( cacheItem.path ) ).exists();
								if ( !found )
								{
									activity.audioCacheService.setItemDownloaded( url, false );
									updateUi = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean found = cleanup
										&& ( activity.audioCacheService != null )
										&& ( cacheItem.path != null )
										&& ( cacheItem.path.length() > 0 )
										&& new File( activity.audioCacheService.getCachePath( cacheItem.path ) ).exists();
								if ( found )
								{
									activity.audioCacheService.setItemDownloaded( url, true );
								}
								else
								{
									activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
								}
								updateUi = true;
							}
						}
					}
				}
			}
			return new Boolean( updateUi );
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean updateUi = (Boolean)result;
			if ( isCancelled() )
			{
				return;
			}
			// The redraw happens only if some record changed and the list view exists.
			if ( updateUi && ( activity.recyclerView != null ) )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean enabled = true;

	/**
	 * Used by isParentReachable to decide whether the parent screen can be navigated to.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it through
	 * AppInfo, and the share fallback uses it.
	 */
	int appNameId = -1;
	/**
	 * requestCode and itemIndex hold a pending set-as-sound request across the permission prompts:
	 * 1 ringtone, 2 notification, 3 alarm, plus the chosen row. -1 in both means nothing is
	 * pending.
	 */
	private int requestCode = -1;
	private int itemIndex = -1;

	// For context menu
	AudioItem pendingItem;
	/**
	 * The running track info lookup, or null. It is cancelled by the progress dialog's cancel
	 * listener and in onDestroy, and cleared when showTrackInfo runs.
	 */
	MetadataLoader metadataTask;
	/**
	 * isNewHtml compares a live item's uri with this value, and the value is carried across
	 * recreation in the saved state.
	 */
	volatile String lastBadHtml;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * True when the resource arrays describe a playlist that must be expanded. Only then is the
	 * list loaded and saved through the manager, reloaded in onRestart and saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Copy of the last title text. Other code compares it with the no-track string to decide
	 * whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * A single Toast is reused, so rapid mode toggles replace the message instead of queueing
	 * several.
	 */
	private Toast toast = null;
	// Default is "on", then is changed after toolbar color is known.
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set when bindService is called and cleared in onStop; serviceBound is true
	 * from onServiceConnected until disconnect or onStop. Together they stop onStart from binding
	 * twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * When set, track 0 starts once both a playlist and the service are available; onCreate clears
	 * it, and the first use clears it again.
	 */
	private boolean playFirstTrack;
	private boolean alreadyPaused;
	/**
	 * Visibility the next blink tick gives the elapsed-time label; each tick flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity's fields initialise, which happens on the main thread, so posted
	 * runnables touch views on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Row taken from the launching intent's AutoPlayTrack extra. It is played once, then reset to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	private boolean cacheBound;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Content view of dialog 2. onPrepareDialog fills its fields, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View infoView;

	private Playlist playlist;

	/**
	 * Receivers are registered with this manager in onStart and removed in onStop, so broadcasts
	 * reach this activity only between those calls.
	 */
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A new task is created on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioCacheApi cacheApi;

	private int toolbarColor;

	/**
	 * State of the track info dialog (dialog 2), saved in onSaveInstanceState and restored in
	 * onCreate so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	int infoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Records the text in statusText before showing it. The title view is looked up lazily because
	 * onStop and playTrack reset the cached reference.
	 */
	private void setTitle( String nowPlaying )
	{
		statusText = nowPlaying;
		if ( titleView == null )
		{
			titleView = (TextView)findViewById( R.id.track_title );
		}
		if ( titleView != null )
		{
			titleView.setText( nowPlaying );
		}
	}

	/**
	 * Looks the total-time view up on first use and skips the update if the layout has no such
	 * view.
	 */
	private void setTotalTime( String timeText )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}
		if ( totalTimeView != null )
		{
			totalTimeView.setText( timeText );
		}
	}

	/**
	 * Codes 1, 2 and 4 equal RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
	 * which are the values setRingtone passes; any other code throws IllegalArgumentException.
	 */
	private String getTypeName( int type )
	{
		int id;
		switch ( type )
		{
			case 1:
			{
				id = R.string.ringtone;
				break;
			}
			case 2:
			{
				id = R.string.notification_sound;
				break;
			}
			case 4:
			{
				id = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException( "Invalid type: " + type );
			}
		}
		return getString( id );
	}

	/**
	 * Chooses the repeat icon and its tint: OFF uses the plain icon with the inactive colour,
	 * ONE_TRACK the repeat-one icon with the active colour, and ALL_TRACKS the plain icon with the
	 * active colour applied by the filter after the switch.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatIcon = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatIcon != null )
		{
			int c;
			// A null mode would throw here, but loadRepeatMode does not return null.
			switch ( repeatMode )
			{
				case OFF:
					repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					c = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					c = activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIcon.setColorFilter( ThemeUtils.getThemeColor( this, R.attr.colorPrimary ) );
					c = activeColor;
					break;
				default:
					repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIcon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			repeatIcon.setColorFilter( c, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Tints the shuffle button: SEQUENTIAL restores the shuffle icon in the inactive colour, and
	 * SHUFFLE keeps the current drawable in the active colour.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
	{
		int c;
		ImageButton shuffle = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffle != null )
		{
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
					c = inactiveColor;
					shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					break;
				case SHUFFLE:
					c = activeColor;
					break;
				default:
					shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			shuffle.setColorFilter( c, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, reshuffling each
	 * one, then updates the icon and stores the mode under PLAYLIST_MODE, where loadShuffleMode
	 * reads it back.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String msg )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist servicePlaylist = null;
		if ( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// The service's copy is shuffled only when it is not the same as the local list,
				// which has just been shuffled, so one list is not shuffled twice.
				if ( ( playlist == null ) || !servicePlaylist.sameAs( playlist ) )
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon( shuffleMode );

		SharedPreferences settings = getPrefs();
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				// commit writes synchronously, so a loadShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if ( ( msg != null ) && ( msg.length() > 0 ) )
		{
			showToast( msg );
		}
	}

	/**
	 * Sets the repeat mode on the service, then on the local playlist, then on the icon, and
	 * stores it under REPEAT_MODE for loadRepeatMode and onPrepareOptionsMenu.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String msg )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon( repeatMode );

		SharedPreferences settings = getPrefs();
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if ( ( msg != null ) && ( msg.length() > 0 ) )
		{
			showToast( msg );
		}
	}

	/**
	 * Binding callbacks for AudioService. A connection refreshes the views and reconciles this
	 * screen's playlist with the one the service already holds.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is expected to be a ServiceBinder that wraps a reference to the
			// AudioService instance.
			audioService = (AudioService)( (ServiceBinder)service ).serviceReference.get();
			serviceBound = true;
			updateViews();
			if ( ( audioService != null ) && isActivePlaylist() )
			{
				if ( ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) && ( blinker != null ) )
				{
					blinker.start();
				}
			}
			if ( ( playlist != null ) && ( audioService != null ) )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this list without
				// autoplay. If the service holds a matching list, this screen adopts the service's
				// copy so the current index and state come from the running player.
				if ( ( servicePlaylist == null ) || ( servicePlaylist.size() == 0 ) )
				{
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
				}
				else
				{
					if ( playlist.matches( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						PlaylistAdapter adapter = (PlaylistAdapter)( recyclerView.getAdapter() );
						if ( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				// A pending AutoPlayTrack request takes precedence over playFirstTrack; both are
				// cleared after one use.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if ( playFirstTrack )
				{
					playTrack( 0 );
					playFirstTrack = false;
				}
			}
			updateShuffleIcon( loadShuffleMode() );
			updateRepeatIcon( loadRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared here; onStart checks it together with serviceBinding
			// before binding again.
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for AudioCacheService. Each connection selects the cache file, calls
	 * mergeAndDelete with the activity-specific file name, and starts a fresh CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)( (ServiceBinder)service ).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFilename( "audio_cache.dat" );
			audioCacheService.mergeAndDelete( "Audio467753_cache.dat" );
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio467753.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// cacheApi is dropped along with the bound flag.
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; stopBlink stops the
	 * ticks and forces the label visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService == null )
			{
				return;
			}
			if ( seekBar != null )
			{
				int position = audioService.getPosition();
				// A position of -1 is passed to the bar unchanged, while the label shows 0:00.
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position ) );
				}
				else
				{
					seekBar.setProgress( position );
					setCurrentTime( "0:00" );
				}
				// The runnable reposts itself only while the service is playing, so the loop ends
				// on its own after a pause or stop; updateViews starts it again.
				if ( audioService.isPlaying() )
				{
					seekBar.postDelayed( progressRunnable, 1000L );
				}
			}
		}
	};

	// Hands the given playlist to the service, keeping the service's current track selected in it
	private void updateServicePlaylist( Playlist newPlaylist )
	{
		if ( ( audioService != null ) && ( newPlaylist != null ) )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.reset();
				// When the service already holds an equal playlist, only the playback state is
				// copied. Otherwise the current row is carried over: the service's own index is
				// kept if it still holds the service's current item, else the item is searched for
				// in the new list, first by item and then by uri. For example, a service index of
				// -1 with the current item's uri at row 5 of the new list makes row 5 current.
				if ( !servicePlaylist.isEqualTo( playlist ) )
				{
					if ( !servicePlaylist.matches( newPlaylist ) )
					{
						// A service playlist that does not match keeps playing its own list; the
						// new one is not handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ( ( index == -1 ) || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem current = audioService.getCurrentItem();
						if ( current != null )
						{
							index = newPlaylist.indexOf( current );
							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri( current.uri );
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one past the new list's end, leaves the new list's
					// current row unchanged.
					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service without any playlist receives the new one as it is.
			audioService.setPlaylist( newPlaylist );
			audioService.startIndex = 0;
		}
	}

	/**
	 * Publishes an empty expander-built playlist with the stored modes as the manager's current
	 * playlist, then asks the manager service to fill it from the four resource arrays and save it
	 * to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the
	 * spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467753_PlaylistManager.class );

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.key = "Audio467753/playlist_895959_532887_467753";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio467753_PlaylistManager.setCurrentPlaylist( builder.build() );

		intent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467753_track_files );
		intent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467753_track_titles );
		intent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467753_track_descriptions );
		intent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467753_track_types );
		intent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467753_playlist.json" );
		intent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the allowed age in milliseconds.
	 * For example, one day is 24 × 60 × 60 × 1000 = 86,400,000 ms. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startLoadService( long maxAge )
	{
		Intent intent = new Intent( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.action.LOAD", null, Audio467753.this, Audio467753_PlaylistManager.class );
		intent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467753_playlist.json" );
		intent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	private SharedPreferences getPrefs()
	{
		// The modes are kept in this named file, while the list position and player state go to
		// the activity's own getPreferences file in savePrefs.
		return getSharedPreferences( "com.dev.app.mohamed.fo2ad.AudioActivity", MODE_PRIVATE );
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getPrefs();
		if ( settings != null )
		{
			// A missing key yields OFF. A stored name that is not a RepeatMode constant makes
			// valueOf throw, and valueOf never returns null, so the fallbacks below run only when
			// settings is null.
			repeatMode = Playlist.RepeatMode.valueOf( settings.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}
		if ( repeatMode == null )
		{
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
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

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getPrefs();
		if ( settings != null )
		{
			// Same rule as loadRepeatMode: a missing key gives SEQUENTIAL, and the fallbacks run
			// only without a preferences object.
			shuffleMode = Playlist.ShuffleMode.valueOf( settings.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}
		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// The track-info helpers' steps, as showTrackInfo takes them: the lookup is over ...
	void dismissDownloadingTrackInfoDialog()
	{
		metadataTask = null;
	}

	// ... and no item is pending ...
	void hideRefreshButton()
	{
		pendingItem = null;
	}

	// ... and the new text starts at its top.
	void setTrackInfoText()
	{
		infoScrollY = 0;
	}

	void showTrackInfo( final AudioItem item, final TrackMetadata metadata )
	{
		// The lookup state is cleared at once, and the dialog work is posted to the main-thread
		// handler because dialogs must be shown from that thread.
		metadataTask = null;
		pendingItem = null;
		if ( handler != null )
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog opens.
					removeDialog( 3 );
					// With live metadata, the stream title goes below the item title after a blank
					// line; for example, item "A" and stream title "B" give "A", a blank line,
					// then "B". The status block lists online state, current and unique listeners,
					// peak, maximum and bitrate, one per line.
					if ( ( metadata != null ) && ( metadata != TrackMetadata.empty() ) )
					{
						String eol = System.getProperty( "line.separator" );

						trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + eol + eol + metadata.getStreamTitle() : item.title;
						trackInfoShoutcast = getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + eol
								+ getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + eol
								+ getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + eol
								+ getString( R.string.metadata_max_listeners, metadata.maxListeners ) + eol
								+ getString( R.string.metadata_bitrate, metadata.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll offset is reset and showingTrackInfo set before showDialog,
					// because onPrepareDialog fills dialog 2 only while that flag is true.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isNewHtml( item.uri );
				}
			});
		}
	}

	private void updatePlayControls( boolean enabled )
	{
		// The pause button shows only when playback is wanted and the service plays this playlist;
		// otherwise the play button shows. One of the two is visible at a time.
		boolean serviceEnabled = enabled && isActivePlaylist();
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( serviceEnabled )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( serviceEnabled )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// True when the audio service is playing from this activity's playlist
	private boolean isActivePlaylist()
	{
		// A null playlist on the service side is passed to matches, so that method decides the
		// result in that case.
		return ( audioService != null ) && ( playlist != null ) && playlist.matches( audioService.getPlaylist() );
	}

	private boolean hasPhone()
	{
		// A device with no TelephonyManager is treated as having a phone; only an explicit
		// PHONE_TYPE_NONE counts as no phone. The ringtone entry and the ringtone action check
		// this.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ( telephonyManager == null ) || ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet, progressPending stays true, and onCreateOptionsMenu starts the
		// spinner later.
		progressPending = true;
		if ( refreshItem != null )
		{
			MenuItemCompat.expandActionView( refreshItem );
			progressPending = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if ( refreshItem != null )
		{
			MenuItemCompat.collapseActionView( refreshItem );
		}
		progressPending = false;
	}

	private boolean canWriteSettings()
	{
		// From Android M on, changing the ringtone needs the user-granted write-settings
		// permission that Settings.System.canWrite reports; earlier versions need no check.
		return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Stores the pending request, then asks for confirmation before opening the system
	 * write-settings screen with request code 50. onActivityResult then retries setAsSound.
	 * Cancel, the negative button or a back press clears the pending request.
	 */
	private void requestWriteSettings( int rc, int xc )
	{
		requestCode = rc;
		itemIndex = xc;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.dev.app.mohamed.fo2ad" ) );
						startActivityForResult( intent, 50 );
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						requestCode = -1;
						itemIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				requestCode = -1;
				itemIndex = -1;
			}
		});
	}

	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		( new AlertDialog.Builder( this ) )
				.setMessage( text )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one. It then
	 * scrolls to the listIndex that savePrefs stored, and finally handles a pending autoplay
	 * request.
	 */
	private void refreshList()
	{
		if ( recyclerView == null )
		{
			return;
		}

		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio467753 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)( recyclerView.getAdapter() );
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		SharedPreferences settings = getPreferences( MODE_PRIVATE );
		if ( settings != null )
		{
			int index = settings.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( index );
			}
		}

		if ( ( playlist != null ) && ( audioService != null ) )
		{
			// A requested track starts only when the service is stopped, or paused on another
			// playlist, so a paused session on this list is not replaced. autoPlayTrack is
			// consumed even when nothing starts.
			if ( autoPlayTrack >= 0 )
			{
				boolean isSamePlaylist = playlist.matches( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !isSamePlaylist ) )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else if ( playFirstTrack )
			{
				boolean isSamePlaylist = playlist.matches( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !isSamePlaylist ) )
				{
					playTrack( 0 );
				}
			}
			else
			{
				// With no autoplay request the method returns before touching playFirstTrack.
				return;
			}
			playFirstTrack = false;
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.action.SAVE", null, Audio467753.this, Audio467753_PlaylistManager.class );
		intent.putExtra( "com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467753_playlist.json" );
		// The manager reads the static current playlist, so it must be set before the SAVE service
		// starts.
		Audio467753_PlaylistManager.setCurrentPlaylist( playlist );

		startService( intent );
	}

	private void setCurrentTime( String timeText )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText( timeText );
		}
	}

	/**
	 * Formats a share text such as "Song (Album, Artist, Year)", skipping missing parts. For
	 * example, title "Song", artist "X", year "1999" and no album give "Song (X, 1999)". For
	 * streams the uri follows. Without a title the uri alone is used, and the result is wrapped in
	 * the listening_to string.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String text = "";
		String title;

		if ( item != null )
		{
			title = item.title;
			if ( ( title != null ) && ( title.length() > 0 ) )
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ( album != null ) && ( album.length() > 0 );
				boolean hasArtist = ( artist != null ) && ( artist.length() > 0 );
				boolean hasYear = ( year != null ) && ( year.length() > 0 );

				if ( hasAlbum || hasArtist || hasYear )
				{
					title += " (";
					if ( hasAlbum )
					{
						title += album;
						if ( hasArtist )
						{
							title += ", " + artist;
						}
						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else if ( hasArtist )
					{
						title += artist;
						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else if ( hasYear )
					{
						title += year;
					}
					title += ")";
				}

				text = title;
				if ( item.isStream() )
				{
					text = ( text.length() > 0 ? text + " " : text ) + item.uri;
				}
			}
			else
			{
				title = item.uri;
				if ( ( title != null ) && ( title.length() > 0 ) )
				{
					text = item.uri;
				}
			}
		}
		return getString( R.string.listening_to, text );
	}

	private void playTrack( int trackIndex )
	{
		if ( playlist != null )
		{
			// The current index is set on the playlist before the item is fetched from the
			// adapter.
			playlist.setCurrentIndex( trackIndex );
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
		if ( adapter != null )
		{
			item = adapter.getItem( trackIndex );
		}
		if ( item != null )
		{
			if ( audioService != null )
			{
				// The service gets this playlist without autoplay, then a play intent carrying the
				// row starts the track. titleView is cleared so that the next setTitle looks the
				// view up again.
				audioService.setPlaylist( playlist );
				audioService.startIndex = 0;
				audioService.setAutoPlay( false );

				Intent intent = new Intent( audioService.getPlayAction(), null, Audio467753.this, audioService.getClass() );
				intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", trackIndex );
				startService( intent );
				titleView = null;
				// If the service is not bound yet, the same intent is used to bind. The views
				// refresh when the connection arrives; otherwise they are refreshed at once.
				if ( !serviceBound )
				{
					serviceBinding = true;
					bindService( intent, playbackConnection, BIND_AUTO_CREATE );
				}
				else
				{
					updateViews();
				}
			}
		}
	}

	// True when the URL differs from the last known one
	private boolean isNewHtml( String html )
	{
		// With lastBadHtml null, every non-null uri counts as new; a null uri is never new.
		return ( html != null ) && !html.equals( lastBadHtml );
	}

	private void showToast( String text )
	{
		// Null or empty text shows nothing.
		if ( ( text != null ) && ( text.length() > 0 ) )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * Runs the checks in order: external storage mounted, a playlist present, a valid row, an item
	 * that is not live, and, for the ringtone type, a phone radio. It then hands the item, the
	 * playlist folder and the type to SetRingtoneService, which reports back through the
	 * SetRingtoneReceiver actions.
	 */
	private void setRingtone( int index, int ringtoneMode )
	{
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( state ) )
		{
			if ( playlist != null )
			{
				AudioItem item = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
				if ( item != null )
				{
					if ( item.source.isLive() )
					{
						Toast.makeText (this, getString( R.string.unable_to_set_live_stream, getTypeName( ringtoneMode )) , Toast.LENGTH_LONG).show();
						return;
					}

					if ( !hasPhone() && ( ringtoneMode == RingtoneManager.TYPE_RINGTONE ) )
					{
						Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_TYPE", ringtoneMode );
					startService( intent );
				}
				else
				{
					Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText (this, getString( R.string.unable_to_set_no_external_storage, getTypeName( ringtoneMode )), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is not,
	 * a rationale dialog or a direct request is shown, with rc as the request code, and
	 * onRequestPermissionsResult finishes the job. If it is granted, rc 1, 2 or 3 picks the
	 * ringtone type at once.
	 */
	private void setAsSound( int rc, int xc )
	{
		requestCode = rc;
		itemIndex = xc;

		if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The stored requestCode field is used here, because the listener
								// runs after this method has returned.
								ActivityCompat.requestPermissions( Audio467753.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								requestCode = -1;
								itemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						requestCode = -1;
						itemIndex = -1;
					}
				});
				return;
			}
			else
			{
				ActivityCompat.requestPermissions( this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, rc );
				return;
			}
		}

		// If we get here we're OK
		switch ( rc )
		{
			case 1:
			{
				setRingtone( xc, RingtoneManager.TYPE_RINGTONE );
				break;
			}
			case 2:
			{
				setRingtone( xc, RingtoneManager.TYPE_NOTIFICATION );
				break;
			}
			case 3:
			{
				setRingtone( xc, RingtoneManager.TYPE_ALARM );
				break;
			}
		}

		// The pending request is cleared only after the granted path has run; the permission paths
		// return before this line.
		requestCode = -1;
		itemIndex = -1;
	}

	@Override
	public void onClick(View view)
	{
		if ( view == null )
		{
			return;
		}
		int viewId = view.getId();
		// Play gives the service this playlist and starts the playlist's current row, or row 0
		// when there is no playlist.
		if ( viewId == R.id.play )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.startIndex = 0;

				Intent intent = new Intent( audioService.getPlayAction(), null, Audio467753.this, audioService.getClass() );
				intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0 );
				startService( intent );
				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( viewId == R.id.pause )
		{
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getPauseAction(), null, Audio467753.this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( viewId == R.id.stop )
		{
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getStopAction(), null, Audio467753.this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( viewId == R.id.prev )
		{
			// Previous and next go to the service only when it plays this playlist; otherwise they
			// just move this list's selection and redraw it.
			if ( isActivePlaylist() )
			{
				Intent intent = new Intent( audioService.getPrevAction(), null, Audio467753.this, audioService.getClass() );
				startService( intent );
			}
			else if ( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if ( viewId == R.id.next )
		{
			if ( isActivePlaylist() )
			{
				Intent intent = new Intent( audioService.getNextAction(), null, Audio467753.this, audioService.getClass() );
				startService( intent );
			}
			else if ( playlist != null )
			{
				playlist.advance( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if ( viewId == R.id.indicator_shuffle )
		{
			// Toggles between the two shuffle modes starting from the stored value, and shows the
			// matching toast.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );	// display toast
			}
			else
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );	// display toast
			}
		}
		else if ( viewId == R.id.indicator_repeat )
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch ( repeatMode )
			{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
			}
		}
	}

	@Override
	public final void onItemClick( int position )
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
		// bound, are ignored.
		if ( position < 0 )
		{
			return;
		}

		playTrack( position );
		eventName();
		getActivityTitleForAnalytics();
	}

	// Context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
	@Override
	public final void onCreateContextMenu( ContextMenu menu, int position )
	{
		// Each entry's item id is the row position, which onContextItemSelected reads back; rows
		// outside the playlist get no menu entries.
		if ( playlist == null )
		{
			return;
		}
		if ( !playlist.isValidIndex( position ) )
		{
			return;
		}

		AudioItem item = playlist.getItem( position );
		if ( item != null )
		{
			menu.setHeaderTitle( item.title );
			menu.add( 6, position, Menu.NONE, R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}

		// The ringtone entry is offered only on devices that report a phone radio.
		if ( ringtoneEnabled && hasPhone() )
		{
			menu.add( 1, position, Menu.NONE, R.string.audio_context_menu_ringtone );
		}
		if ( notificationEnabled )
		{
			menu.add( 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
		}
		if ( alarmEnabled )
		{
			menu.add( 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
		}
		if ( shareEnabled )
		{
			menu.add( 4, position, Menu.NONE, R.string.audio_context_menu_share );
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		final int pos = item.getItemId();
		// An item id of -1 carries no row, so the base class handles it.
		if ( pos == -1 )
		{
			return super.onContextItemSelected (item);
		}

		Intent intent;
		AudioItem audioItem;

		switch ( item.getGroupId () )
		{
			// For the three sound types, the write-settings permission is checked first;
			// setAsSound then checks storage before the ringtone service starts.
			case 1:	// ringtone
				if ( ringtoneEnabled )
				{
					if ( canWriteSettings() )
					{
						setAsSound( 1, pos );
					}
					else
					{
						requestWriteSettings( 1, pos );
					}
				}
				return true;
			case 2:	// notification sound
				if ( notificationEnabled )
				{
					if ( canWriteSettings() )
					{
						setAsSound( 2, pos );
					}
					else
					{
						requestWriteSettings( 2, pos );
					}
				}
				return true;
			case 3:	// alarm sound
				if ( alarmEnabled )
				{
					if ( canWriteSettings() )
					{
						setAsSound( 3, pos );
					}
					else
					{
						requestWriteSettings( 3, pos );
					}
				}
				return true;
			case 6:	// track info
				if ( playlist != null )
				{
					audioItem = playlist.getItem( pos );
					if ( audioItem != null )
					{
						audioItem.source.isLive();
						// The track info lookup does not start here: pendingItem is set, and
						// showing dialog 3 makes onPrepareDialog start the matching task.
						pendingItem = audioItem;
						showDialog( 3 );
					}
				}
				return true;
			case 14:
			case 15:	// play now
				playTrack( pos );
			 	eventName();
				getActivityTitleForAnalytics();
				return true;
			// Only cacheable, non-live items are queued. A bound cache service is called directly;
			// otherwise a DOWNLOAD intent without autoplay starts it.
			case 12:	// queue download
				if ( playlist != null )
				{
					audioItem = playlist.getItem( pos );
					if ( ( audioItem != null ) && audioItem.isCacheable() && !audioItem.source.isLive() )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.queueDownload( audioItem.uri );
						}
						else
						{
							intent = new Intent( "com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.FROM_URI", audioItem.uri );
							intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", false );
							startService( intent );
						}
						return true;
					}
				}
				return true;
			// Builds a PendingIntent that plays this row on AudioService. It carries the playlist
			// id, the manager prefix, the title, and a nested PendingIntent that reloads the JSON
			// playlist, and the cache service fires it once the download is done.
			case 11:	// play after download
				if ( playlist != null )
				{
					audioItem = playlist.getItem( pos );
					if ( ( audioItem != null ) && audioItem.isCacheable() && !audioItem.source.isLive() )
					{
						// Separate request codes are drawn for the play and load PendingIntents,
						// since the system reuses an existing PendingIntent when the request code
						// and the intent match.
						int requestId = IdGenerator.next();

						String title = audioItem.title;
						intent = new Intent( "com.dev.app.mohamed.fo2ad.audio.action.PLAY", null, Audio467753.this, AudioService.class );
						intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", pos );
						intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0 );
						if ( playlist != null )
						{
							intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYLIST_ID", playlist.id );
						}
						intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYLIST_MANAGER_PREFIX", Audio467753_PlaylistManager.getActionPrefix() );
						if ( ( title != null ) && !title.isEmpty() )
						{
							intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.TITLE", title );
						}

						Intent loadIntent = Audio467753_PlaylistManager.createLoadIntent( this, "Audio467753_playlist.json" );
						intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

						PendingIntent sendIntent = PendingIntent.getService( this, requestId, intent, 0 );
						if ( sendIntent == null )
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if ( audioCacheService != null )
						{
							audioCacheService.download( audioItem.uri, false, true, sendIntent );
						}
						else
						{
							Intent downloadIntent = new Intent( "com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.FROM_URI", audioItem.uri );
							downloadIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", true );
							downloadIntent.putExtra( "com.dev.app.mohamed.fo2ad.extra.AUTOPLAY_INTENT", sendIntent );
							startService( downloadIntent );
						}
						eventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			case 13:	// cancel queued download
				// Cancelling a queued download needs a bound cache service; without one nothing
				// happens.
				if ( ( playlist != null ) && ( audioCacheService != null ) )
				{
					audioItem = playlist.getItem( pos );
					if ( audioItem != null )
					{
						audioCacheService.cancelDownload( audioItem.uri );
						return true;
					}
				}
				return true;
			case 19:	// delete cached file
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when the service is not bound.
				if ( playlist != null )
				{
					audioItem = playlist.getItem( pos );
					if ( audioItem != null )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.deleteCached( audioItem.uri );
						}
						else
						{
							intent = new Intent( "com.dev.app.mohamed.fo2ad.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.FROM_URI", audioItem.uri );
							startService( intent );
						}
						return true;
					}
				}
				return true;
			case 16:	// pause
				// Pause and stop act only when this row is the service's current track on this
				// playlist; other rows are ignored.
				if ( ( audioService != null ) && ( playlist != null ) )
				{
					boolean playThis = playlist.matches( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( pos );
					if ( playThis )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );

						intent = new Intent( audioService.getPauseAction(), null, Audio467753.this, audioService.getClass() );
						startService( intent );
						return true;
					}
				}
				return true;
			case 17:	// stop
				if ( ( audioService != null ) && ( playlist != null ) )
				{
					boolean playThis = playlist.matches( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( pos );
					if ( playThis )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );

						intent = new Intent( audioService.getStopAction(), null, Audio467753.this, audioService.getClass() );
						startService( intent );
						return true;
					}
				}
				return true;
			case 18:	// reset progress
				// Resetting the current row seeks the player to 0 and zeroes its cached progress.
				// For any other row only the cached progress is zeroed, and only when the cache
				// service is bound.
				if ( ( audioService != null ) && ( playlist != null ) )
				{
					boolean needRefresh = false;
					boolean playThis = playlist.matches( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( pos );
					if ( playThis )
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						audioService.seekTo( 0 );
						if ( audioCacheService != null )
						{
							audioCacheService.setItemProgress( playlist.getUri( pos ), 0 );
						}
						needRefresh = true;
					}
					else
					{
						if ( audioCacheService != null )
						{
							audioCacheService.setItemProgress(playlist.getUri(pos), 0);
							needRefresh = true;
						}
					}
					if ( needRefresh )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 4:	// share
				if ( shareEnabled )
				{
					if ( playlist != null )
					{
						audioItem = playlist.getItem( pos );
						if ( audioItem != null )
						{
							// The share text comes from nowPlayingText, and the app name stands in
							// only if that text is empty.
							String text = nowPlayingText( audioItem );
							if ( text.length() == 0 )
							{
								text = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId ) );
							}

							Intent sendIntent = new Intent();
							sendIntent.setAction( Intent.ACTION_SEND );
							sendIntent.setType( "text/plain" );
							sendIntent.putExtra( Intent.EXTRA_TEXT, text );

							startActivity( sendIntent );
							return true;
						}
						else
						{
							Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return true;
		}
		return super.onContextItemSelected (item);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio467753_activity_title );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * -1 means no primary colour was found, and the control bar keeps its background. The text
	 * colour is passed on either way, and applyColors derives the icon tints from it.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		if ( primaryColor != -1 )
		{
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById( R.id.music_controls );
			if ( musicControls != null )
			{
				musicControls.setBackgroundColor( toolbarColor );
			}
		}
		applyColors( textColor );
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadInto( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcast = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio467753_activity_title );

		// This local copy shadows the field and, together with fetching, decides the load age
		// requested below.
		boolean showingTrackInfo = false;
		boolean fetching = false;

		ViewStub controlPanelStub = (ViewStub)findViewById( R.id.music_controls );
		if ( controlPanelStub != null )
		{
			// Inflates the music control panel in place of the stub. An inflated id of -1
			// (View.NO_ID) keeps the ids set in that layout.
			controlPanelStub.setLayoutResource( R.layout.music_controls );
			controlPanelStub.setInflatedId( -1 );
			if ( controlPanelStub.inflate() == null )
			{
				controlPanelStub.setVisibility( View.GONE );
			}
		}

		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setOnClickListener( this );
		}
		ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			shuffleButton.setOnClickListener( this );
		}
		ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			repeatButton.setOnClickListener( this );
		}

		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		// The layout must contain the recycler; it is used without a null check.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appNameId == -1 )
		{
			appNameId = AppInfo.getAppNameId( this );
		}

		// Restores the dialog and title state saved in onSaveInstanceState, under the same keys.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			fetching = ( pendingItem != null );
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			infoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
			{
				setTitle( statusText );
			}
			progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent i = getIntent();
		if ( i != null )
		{
			autoPlayTrack = i.getIntExtra( "AutoPlayTrack", -1 );
			i.getBooleanExtra( "fromNotification", false );
		}

		playFirstTrack = false;
		// When the manager is idle, an expandable list is loaded with a maximum age of 0 while a
		// track info dialog is shown or fetched, and one day (86,400,000 ms) otherwise; a fixed
		// list is built straight from the resources. While the manager is busy, its broadcasts
		// bring the list later.
		if ( !Audio467753_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio467753_track_types, R.array.Audio467753_track_files );
			if ( playlistExpandable )
			{
				refreshNeeded = true;
				startLoadService( showingTrackInfo || fetching ? 0L : ( 24L * 60L * 60L ) * 1000L );
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.key = "Audio467753/playlist_895959_532887_467753";
				builder = builder.withResources( this, R.array.Audio467753_track_files, R.array.Audio467753_track_titles, R.array.Audio467753_track_descriptions, R.array.Audio467753_track_types );
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else // it's loading or expanding
		{
			// On a fresh start the expandable flag is computed here; after recreation it comes
			// from the saved state.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio467753_track_types, R.array.Audio467753_track_files );
				refreshNeeded = playlistExpandable;
			}
			if ( Audio467753_PlaylistManager.isExpanding( this ) )
			{
				startRefreshAnimation();
			}
		}
		// The volume keys then change the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadInto( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		Display display = ( (WindowManager)getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
		{
			rotation = display.getRotation();
		}

		// Apply default colors
		applyColors( -1 );
	}

	/**
	 * textColor -1 means the colour is derived from the toolbar theme; if that theme attribute is
	 * missing, activeColor keeps its current value. The inactive colour is the theme's secondary
	 * text colour. The playback buttons and time labels take the active tint, and shuffle and
	 * repeat take the inactive one until their update methods run.
	 */
	private void applyColors(int textColor)
	{
		if ( textColor == -1 )
		{
			int res = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if ( res != 0 )
			{
				textColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, res ) );
				activeColor = textColor;
			}
		}
		else
		{
			this.activeColor = textColor;
		}

		inactiveColor = activeColor;
		int res = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if ( res != 0 )
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, res ), activeColor );
		}

		ImageView pearl = (ImageView)findViewById( R.id.play );
		if ( pearl != null )
		{
			pearl.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}

		pearl = (ImageView)findViewById( R.id.pause );
		if ( pearl != null )
		{
			pearl.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}

		TextView textView = (TextView)findViewById( R.id.track_title );
		if ( textView != null )
		{
			textView.setTextColor( this.activeColor );
		}

		textView = (TextView)findViewById( R.id.time_current );
		if ( textView != null )
		{
			textView.setTextColor( this.activeColor );
		}

		pearl = (ImageView)findViewById( R.id.prev );
		if ( pearl != null )
		{
			pearl.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}

		pearl = (ImageView)findViewById( R.id.next );
		if ( pearl != null )
		{
			pearl.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}

		pearl = (ImageView)findViewById( R.id.indicator_shuffle );
		if ( pearl != null )
		{
			pearl.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		pearl = (ImageView)findViewById( R.id.indicator_repeat );
		if ( pearl != null )
		{
			pearl.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		textView = (TextView)findViewById( R.id.time_total );
		if ( textView != null )
		{
			textView.setTextColor( this.activeColor );
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position and player state each time the screen leaves the foreground.
		savePrefs();

		alreadyPaused = false;
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if ( pendingItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}

		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The dialog's scroll offset is read only while the info dialog is showing; otherwise no
		// offset is stored.
		if ( showingTrackInfo )
		{
			if ( infoView != null )
			{
				View scrollView = infoView.findViewById( R.id.scrollview );
				if ( scrollView != null )
				{
					infoScrollY = scrollView.getScrollY();
					outState.putInt( "TrackInfoScrollY", infoScrollY );
				}
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", progressPending );
		outState.putBoolean( "NeedRefreshAction", refreshNeeded );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle inState )
	{
		super.onRestoreInstanceState( inState );
	}

	private void savePrefs()
	{
		if ( layoutManager != null )
		{
			// The first fully visible row is stored, or 0 when none is fully visible (-1).
			// refreshList scrolls back to it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == -1 )
			{
				index = 0;
			}
			SharedPreferences settings = getPreferences( MODE_PRIVATE );
			if ( settings != null )
			{
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", index );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		alreadyPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Runs on every start: reads the player type, binds both services unless already bound,
		// registers each receiver once (a null field means not registered), then refreshes the
		// views.
		streamType = PodcastPreferences.getPlayerType( Audio467753.this );

		if ( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;
			// The START action binds the service without asking it to play.
			Intent intent = new Intent( "com.dev.app.mohamed.fo2ad.audio.action.START", null, Audio467753.this, AudioService.class );
			intent.putExtra( "com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0 );
			bindService( intent, playbackConnection, BIND_AUTO_CREATE );
		}

		if ( !cacheBound )
		{
			bindService( new Intent( Audio467753.this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}

		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED" );
			filter.addAction( "com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.dev.app.mohamed.fo2ad.broadcast.ERROR" );
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				localBroadcast.registerReceiver( audioServiceReceiver, filter );
			}
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR" );
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				localBroadcast.registerReceiver( setRingtoneReceiver, filter );
			}
		}

		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.dev.app.mohamed.fo2ad.Audio467753.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				localBroadcast.registerReceiver( playlistReceiver, filter );
			}
		}

		updateViews();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if ( playlistExpandable && !Audio467753_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// The playback service is unbound only when a bind was requested, whether that came from
		// onStart or from playTrack.
		if ( serviceBinding )
		{
			unbindService( playbackConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if ( audioServiceReceiver != null )
		{
			localBroadcast.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			localBroadcast.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			localBroadcast.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// The cached view references are dropped, so setTitle, the Stopped branch and updateViews
		// look the views up again after the next start.
		titleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// A lookup still running is cancelled, so its callback does not touch a destroyed
		// activity.
		if ( metadataTask != null )
		{
			metadataTask.cancel( true );
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Cached title view, found lazily by setTitle and reset by playTrack and onStop.
	 */
	private TextView titleView;

	private void stopBlink()
	{
		// Stops the ticks and forces the label visible, because a blink may have left it hidden.
		if ( ( blinker != null ) && ( currentTimeView != null ) )
		{
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * If the service plays this playlist, the bar is enabled, its range is set to the duration
	 * once the player is prepared, the time labels are filled, the progress loop starts and a seek
	 * listener is attached. Otherwise the controls are reset to the no-track state.
	 */
	private void updateViews()
	{
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			if ( ( audioService != null ) && isActivePlaylist() )
			{
				seekBar.setEnabled( true );
				if ( audioService.isPrepared() )
				{
					seekBar.setMax( audioService.getDuration() );
					// The service's text replaces the title only when no title view is cached yet,
					// no title is known, or the title shows no-track, so an error message stays
					// visible.
					if ( ( titleView == null ) || ( statusText == null ) || statusText.equals( getString( R.string.no_track ) ) )
					{
						setTitle( audioService.getNowPlayingText() );
					}

					int position = audioService.getPosition();
					String progress;
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						progress = TimeFormatter.format( position );
					}
					else
					{
						seekBar.setProgress(0);
						progress = "0:00";
					}
					setCurrentTime( progress );

					progress = "0:00";
					int dur = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					if ( dur != -1 )
					{
						progress = TimeFormatter.format( dur );
					}
					setTotalTime( progress );

					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressRunnable, 1000L );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// A drag seeks the player only when the service plays this playlist, but
						// the label follows the thumb in every case.
						if ( fromUser && ( audioService != null ) )
						{
							if ( isActivePlaylist() )
							{
								audioService.seekTo( progress );
							}
							setCurrentTime( TimeFormatter.format( progress ) );
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayControls( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayControls( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTitle( getString( R.string.no_track ) );
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable list is refreshed on restart. The manager's last status decides how:
		// EXPANDED triggers a new expansion, and SAVED triggers a load allowed to be up to one day
		// old.
		if ( playlistExpandable )
		{
			AdManager.refresh();
			PlaylistStatus status = Audio467753_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				startLoadService( ( 24 * 60 * 60 ) * 1000L ); // refresh items automatically after 24 hours
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent;

		switch ( item.getItemId() )
		{
			case R.id.repeat_mode_single:
				// The repeat items act only when a playlist exists.
				if ( playlist != null )
				{
					handled = true;
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					handled = true;
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				}
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					handled = true;
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				}
				break;
			case R.id.shuffle_mode_on:
			{
				// The shuffle items leave handled false, so the base class also receives them.
				handled = false;
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			}
			case R.id.shuffle_mode_off:
			{
				handled = false;
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			}
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
			{
				handled = true;

				String text = "";
				// Sharing from a prepared service uses its now-playing text unless that is the
				// no-track string, and adds the uri for streams. Otherwise the playlist's current
				// row is used, and the app name is the final fallback.
				if ( audioService != null && audioService.isPrepared() )
				{
					String title = audioService.getNowPlayingText();
					if ( ( title != null ) && ( title.length() > 0 ) && !title.equals( getString( R.string.no_track ) ) )
					{
						text = getString( R.string.listening_to, title );
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ( ( currentItem != null ) && currentItem.isStream() )
					{
						text += ( text.length() > 0 ? " " : "" ) + currentItem.uri;
					}
				}
				else if ( playlist != null )
				{
					int index = playlist.getCurrentIndex();
					if ( index != -1 )
					{
						AudioItem currentItem = playlist.getCurrentItem();
						text = nowPlayingText( currentItem );
					}
				}
				if ( text.length() == 0 )
				{
					text = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId ) );
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, text );

				startActivity( sendIntent );
				break;
			}
			case R.id.stop:
			{
				handled = true;
				if ( audioService != null )
				{
					intent = new Intent( audioService.getStopAction(), null, Audio467753.this, audioService.getClass() );
					startService( intent );
				}
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before the list is rebuilt, so refreshList can scroll
				// back to it.
				savePrefs();
				expandPlaylist();

 				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}

		if ( !handled )
		{
			if ( super.onOptionsItemSelected( item ) )
			{
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu opens.
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if ( item != null )
		{
			SubMenu submenu = item.getSubMenu();
			if ( submenu != null )
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int id = ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem( id );
				if ( item != null )
				{
					item.setChecked( true );
				}
			}
		}
		item = menu.findItem( R.id.repeat_mode );
		if ( item != null )
		{
			SubMenu submenu = item.getSubMenu();
			if ( submenu != null )
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch ( repeatMode )
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem( id );
				if ( item != null )
				{
					item.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		// The share item is pinned to the toolbar when shareMenuVisible is set and removed
		// otherwise.
		if ( shareMenuVisible )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		// The refresh item is kept only when refreshNeeded is set; a spinner requested earlier
		// starts now that the item exists.
		if ( refreshNeeded )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if ( progressPending )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen opened by requestWriteSettings. If writing is now
		// allowed and a request is pending, setAsSound runs again and checks storage next;
		// otherwise the pending request is cleared.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( ( this.requestCode != -1 ) && ( itemIndex != -1 ) )
				{
					// Try again
					setAsSound( this.requestCode, itemIndex );
				}
			}
			else
			{
				this.requestCode = -1;
				itemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int rc, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 come from setAsSound. A granted first result sets the stored row as the
		// matching sound type, and the pending request is cleared whatever the outcome.
		switch (rc)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(rc, permissions, grantResults);
		}

		requestCode = -1;
		itemIndex = -1;
	}

	// Dialog 2 shows the track info, dialog 3 the progress while it is fetched
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case 2:
				// The inflated view is kept in infoView for onPrepareDialog and
				// onSaveInstanceState.
				infoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return ( new AlertDialog.Builder( this ) )
						.setView( infoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int i)
							{
								// Closing or cancelling the dialog clears showingTrackInfo, so it is
								// not reopened on recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog p = new ProgressDialog( this );
				p.setMessage( getString( R.string.getting_track_info ) );
				p.setIndeterminate( true );
				p.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops a running lookup and removes the
						// dialog; with no task running it does nothing.
						if ( metadataTask != null )
						{
							metadataTask.cancel( true );
							metadataTask = null;
							pendingItem = null;
							removeDialog( 3 );
						}
					}
				});
				return p;
		}
		return super.onCreateDialog( id );
	}

	@Override
	protected void onPrepareDialog( int id, Dialog d )
	{
		super.onPrepareDialog( id, d );

		switch ( id )
		{
			case 2:
				// Dialog 2 is refilled only while showingTrackInfo is set. Each section's heading,
				// divider and text are hidden together when its value is empty.
				if ( !showingTrackInfo || ( infoView == null ) )
				{
					break;
				}
				TextView titleText = (TextView)infoView.findViewById( R.id.title_text );
				if ( titleText != null )
				{
					titleText.setText( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 )
							? trackInfoTitle
							: getString( R.string.track_has_no_title ) );
				}

				View artistHeading = infoView.findViewById( R.id.artist_heading );
				View artistDivider = infoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView)infoView.findViewById( R.id.artist_text );
				if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
				{
					if ( artistHeading != null )
					{
						artistHeading.setVisibility( View.VISIBLE );
					}
					if ( artistDivider != null )
					{
						artistDivider.setVisibility( View.VISIBLE );
					}
					if ( artistText != null )
					{
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
					{
						artistHeading.setVisibility( View.GONE );
					}
					if ( artistDivider != null )
					{
						artistDivider.setVisibility( View.GONE );
					}
					if ( artistText != null )
					{
						artistText.setVisibility( View.GONE );
					}
				}

				View albumHeading = infoView.findViewById( R.id.album_heading );
				View albumDivider = infoView.findViewById( R.id.album_line );
				TextView albumText = (TextView)infoView.findViewById( R.id.album_text );
				if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
				{
					if ( albumHeading != null )
					{
						albumHeading.setVisibility( View.VISIBLE );
					}
					if ( albumDivider != null )
					{
						albumDivider.setVisibility( View.VISIBLE );
					}
					if ( albumText != null )
					{
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumHeading != null )
					{
						albumHeading.setVisibility( View.GONE );
					}
					if ( albumDivider != null )
					{
						albumDivider.setVisibility( View.GONE );
					}
					if ( albumText != null )
					{
						albumText.setVisibility( View.GONE );
					}
				}

				View yearHeading = infoView.findViewById( R.id.year_heading );
				View yearDivider = infoView.findViewById( R.id.year_line );
				TextView yearText = (TextView)infoView.findViewById( R.id.year_text );
				if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
				{
					if ( yearHeading != null )
					{
						yearHeading.setVisibility( View.VISIBLE );
					}
					if ( yearDivider != null )
					{
						yearDivider.setVisibility( View.VISIBLE );
					}
					if ( yearText != null )
					{
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearHeading != null )
					{
						yearHeading.setVisibility( View.GONE );
					}
					if ( yearDivider != null )
					{
						yearDivider.setVisibility( View.GONE );
					}
					if ( yearText != null )
					{
						yearText.setVisibility( View.GONE );
					}
				}

				View shoutcastHeading = infoView.findViewById( R.id.shoutcast_heading );
				View shoutcastDivider = infoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastText = (TextView)infoView.findViewById( R.id.shoutcast_text );
				if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
				{
					if ( shoutcastHeading != null )
					{
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if ( shoutcastDivider != null )
					{
						shoutcastDivider.setVisibility( View.VISIBLE );
					}
					if ( shoutcastText != null )
					{
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastHeading != null )
					{
						shoutcastHeading.setVisibility( View.GONE );
					}
					if ( shoutcastDivider != null )
					{
						shoutcastDivider.setVisibility( View.GONE );
					}
					if ( shoutcastText != null )
					{
						shoutcastText.setVisibility( View.GONE );
					}
				}

				View descriptionHeading = infoView.findViewById( R.id.description_heading );
				View descriptionDivider = infoView.findViewById( R.id.description_line );
				final TextView descriptionText = (TextView)infoView.findViewById( R.id.description_text );
				if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
				{
					if ( descriptionHeading != null )
					{
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if ( descriptionDivider != null )
					{
						descriptionDivider.setVisibility( View.VISIBLE );
					}
					if ( descriptionText != null )
					{
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView)infoView.findViewById( R.id.scrollview );
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling earlier would be limited by the old content height.
						if ( scrollView != null )
						{
							scrollView.post( new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo( 0, infoScrollY );
								}
							});
						}
					}
				}
				else
				{
					if ( descriptionHeading != null )
					{
						descriptionHeading.setVisibility( View.GONE );
					}
					if ( descriptionDivider != null )
					{
						descriptionDivider.setVisibility( View.GONE );
					}
					if ( descriptionText != null )
					{
						descriptionText.setVisibility( View.GONE );
					}
				}
				break;
			case 3:
				// Dialog 3 starts the lookup for pendingItem. A live item whose uri counts as new
				// gets a MetadataHtmlTask; a live item that is not new is shown without metadata;
				// an asset item gets an AssetLoadTask; any other item gets a MetadataFetchTask.
				if ( pendingItem != null )
				{
					final AudioItem item = pendingItem;
					if ( item.source.isLive() )
					{
						// Check whether the metadata is out-of-date
						if ( isNewHtml( item.uri ) )
						{
							pendingItem = item;

							metadataTask = new MetadataHtmlTask( new AudioItemMetadataCallback( this, item ) );
							( (MetadataHtmlTask)metadataTask ).execute( item.uri );
						}
						else
						{
							showTrackInfo( item, TrackMetadata.empty() );
						}
					}
					else
					{
						pendingItem = item;
						Audio467753TrackInfoCallback loadHandler = new Audio467753TrackInfoCallback( this, item );
						if ( item.isAsset() )
						{
							metadataTask = new AssetLoadTask( loadHandler );
							try
							{
								String url = item.uri;
								String folder = playlist.folder;
								// The asset path joins the playlist folder and the item uri; for
								// example, folder "audio" and uri "a.mp3" give "audio/a.mp3", and
								// an empty folder leaves "a.mp3".
								String path = ( ( folder != null ) && !"".equals( folder ) ) ? folder + "/" + url : url;
								AssetFileDescriptor afd = getAssets().openFd( path );
								( (AssetLoadTask)metadataTask ).execute( afd );
							}
							catch ( IOException e )
							{
								e.printStackTrace();
								// The lookup state is cleared so that cancelling the dialog or
								// saving state does not see a task that never started.
								metadataTask = null;
								pendingItem = null;
								if ( handler != null )
								{
									// The track is shown without lookup data.
									handler.post( new Audio467753ShowTrackInfoTask( this, item ) );
								}
							}
						}
						else
						{
							metadataTask = new MetadataFetchTask( loadHandler );
							( (MetadataFetchTask)metadataTask ).execute( item.uri );
						}
					}
				}
				else
				{
					// With no pending item, such as after a cancel, the progress dialog is removed
					// instead of being left open, and the user is told.
					if ( handler != null )
					{
						handler.post( new Audio467753ToastTask( this ) );
					}
				}
				break;
		}
	}
}

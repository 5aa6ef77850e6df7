/*
 * Shows a playlist of audio tracks in a RecyclerView with a control bar (play, pause, previous,
 * next, seek bar, shuffle and repeat indicators) and drives a bound AudioService through intents,
 * while a bound AudioCacheService and a background CacheSyncTask keep each track's cache state
 * current. The playlist is either built at once from resource arrays or requested from a
 * PlaylistManager service that loads, expands and saves it and answers by local broadcast to
 * PlaylistManagerReceiver; AudioServiceReceiver mirrors the player's broadcasts into the controls.
 * Long-press menus set a track as ringtone, notification or alarm sound through a write-settings
 * step and then a storage-permission step, with the pending request held in two fields between
 * them, and also share, download or show a track-info sheet filled by metadata tasks. onStart
 * binds the services and registers the receivers, and onStop undoes both. Shuffle and repeat modes
 * persist in shared preferences.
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
 * Acts as the click listener for the control buttons and as the adapter's row click and long-press
 * listener, so taps reach onClick, onItemClick and onCreateContextMenu.
 */
public class Audio467758
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener
{

  private static boolean defaultEnabled = true;
  /**
   * Shared by all instances of this activity; isParentReachable queries it with the "material"
   * key.
   */
  private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
  /**
   * Last text passed to setTrackTitle. refreshControls and the service receiver compare it with
   * the no_track string to decide whether to overwrite the title, and it is saved with the
   * instance state.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
   * so most handlers check it for null and do nothing before the connection arrives.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache connection callback until onStop unbinds or the service disconnects.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Started each time the cache service connects and cancelled in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * True when the track resource arrays describe a playlist the PlaylistManager must expand. It
   * decides whether onStop saves, onRestart reloads and the refresh menu item appears.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first track is played once both playlist and service are ready; it is cleared
   * after use.
   */
  private boolean autoPlayPending;
  private boolean isRetaining;
  private int lastRotation = -1;
  /**
   * Track index requested by the launch intent's AutoPlayTrack extra, or -1 for none. It is
   * consumed by onServiceConnected or refreshPlaylistView, whichever finds both playlist and
   * service ready.
   */
  private int autoPlayTrack = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when the spinner was requested before the options menu existed; onCreateOptionsMenu
   * replays the request.
   */
  private boolean startProgressPending;
  /**
   * Whether the refresh menu item is kept; saved and restored with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * The list shown on screen. When it matches the service's playlist it is replaced by the
   * service's object, so both share one index and playback state.
   */
  private Playlist playlist;
  private AudioCacheApi cacheHandle;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Tint for the main buttons and labels. applyThemeColors overwrites it with the toolbar theme's
   * text color or the swatch text color.
   */
  private int primaryColor = -536870913;
  /**
   * Tint for inactive shuffle and repeat indicators; derived from primaryColor in
   * applyThemeColors.
   */
  private int secondaryColor = -536870913;
  /**
   * serviceBound is set by the connection callback. serviceBinding, below, is set as soon as
   * bindService is called, and onStop tests that one so a bind that is still pending is also
   * undone.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Set true here. onCreateContextMenu reads these flags to decide which sound and share entries
   * appear, and onContextItemSelected reads them to decide whether those entries act.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, the main thread, so runnables posted from
   * background callbacks run where views may be changed.
   */
  private final Handler handler = new Handler();
  /**
   * Holds a set-as-sound request across the permission dialogs; -1 means none. Types 1, 2 and 3
   * are ringtone, notification and alarm, the same numbers as the context-menu groups and the
   * permission request codes.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences in onStart; the intents built here pass player type 0 regardless.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Lower-cases the type name and adds a suffix, giving "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Maps a RingtoneManager sound type to its localized label for toast messages. TYPE_ALARM is
   * tested first, TYPE_RINGTONE and TYPE_NOTIFICATION go through the switch, and any other value
   * throws IllegalArgumentException, so callers must pass one of these three constants.
   */
  private String getSoundTypeName(int soundType)
  {
    int resTypeId;
    if (soundType == RingtoneManager.TYPE_ALARM){
      resTypeId = R.string.alarm_sound;
    }
    else {
      switch (soundType){
        default:
          throw new IllegalArgumentException("Invalid type: " + soundType);
        case RingtoneManager.TYPE_RINGTONE:
          resTypeId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resTypeId = R.string.notification_sound;
          break;
      }
    }
    return getString(resTypeId);
  }

  /**
   * Builds the share line for a track: the title, then whichever of artist, album and year are
   * non-empty in parentheses, then the URI for streams, all wrapped in the listening_to format
   * string. Example: title "Song", artist "A", empty album and year "1999" give "Song (A, 1999)";
   * with only album "B" the result is "Song (B)". With no title the URI alone is used, and a null
   * item leaves an empty argument to the format.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String str = "";
    if ((item != null) && (item.title != null) && (item.title.length() > 0))
    {
      str = item.title;
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean append_artist;
      if ((artist != null) && (artist.length() > 0)) {
        append_artist = true;
      }
      else {
        append_artist = false;
      }
      boolean append_album;
      if ((album != null) && (album.length() > 0)) {
        append_album = true;
      }
      else {
        append_album = false;
      }
      boolean append_year;
      if ((year != null) && (year.length() > 0)) {
        append_year = true;
      }
      else {
        append_year = false;
      }
      // The parenthesis opens only when at least one of the three extra fields has text, so a
      // track with only a title yields just the title.
      if ((append_artist) || (append_album) || (append_year))
      {
        str = str + " (";
        // The branches add a ", " separator only between fields that are present, so no leading or
        // doubled commas appear. For example, artist and year without album give "A, 1999".
        if (append_artist)
        {
          str = str + artist;
          if (append_album)
          {
            str = str + ", " + album;
          }
          if (append_year) {
            str = str + ", " + year;
          }
        }
        else
        {
          if (append_album)
          {
            str = str + album;
            if (append_year) {
              str = str + ", " + year;
            }
          }
          else {
            if (append_year) {
              str = str + year;
            }
          }
        }
        str = str + ")";
      }
      // Streams also carry their URI, separated by one space from the text built so far; a stream
      // titled "Radio" with no extras becomes "Radio" followed by its URI.
      if (item.isStream())
      {
        if (str.length() > 0) {
          str = str + " ";
        }
        str = str + item.uri;
      }
    }
    else
    {
      // A track without a title falls back to its URI; a null or empty URI leaves the text empty.
      if (item != null)
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          str = uri;
        }
      }
    }
    return getString(R.string.listening_to, str);
  }

  /**
   * Second step of setting a track as a sound. The request is stored first because the system's
   * permission answer arrives later in onRequestPermissionsResult, which reads the track index
   * back from pendingTrackIndex. When the permission is already held, the sound is set at once and
   * the pending pair is cleared.
   */
  private void requestStoragePermissionAndSet(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the user has denied before, an explanation dialog comes first. OK asks the system;
      // Cancel, any other button or dismissing the dialog drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // The request type doubles as the permission request code, so
                // onRequestPermissionsResult can tell which sound to set. The pending pair is left
                // in place for that callback.
                ActivityCompat.requestPermissions(Audio467758.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // When no rationale is needed, the system prompt is shown directly and its answer is handled
      // in onRequestPermissionsResult under the same code.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      return;
    }
    // Permission already granted. Unknown types are dropped, 1 and 2 set the ringtone or
    // notification sound, and case 3 has no body, so it leaves the switch and reaches the alarm
    // call below.
    switch (requestType)
    {
      default:
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        return;
      case 1:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        return;
      case 2:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        return;
      case 3:
    }
    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Settings.System.canWrite exists from API 23, where writing system settings needs a separate
   * user grant; on older releases the check is skipped and true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * First step of setting a track as a sound when system settings can't yet be written. The
   * request is remembered, and OK opens the system screen that grants write-settings access to
   * this package with request code 50. onActivityResult checks the grant on return and, if it was
   * given, continues with requestStoragePermissionAndSet; Cancel or dismissal clears the pending
   * request.
   */
  private void requestWriteSettingsAndSet(int requestType, int trackIndex)
  {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.dev.app.mohamed.fo2ad"));
            startActivityForResult(intent, 50);
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument
   * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to the cancel listener
   * instead, so each caller clears its pending state in both places.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Reports whether the device has a telephony radio: getPhoneType returns PHONE_TYPE_NONE (0) on
   * devices without one. If no TelephonyManager is returned, 1 is used, so the device counts as
   * phone-capable and the ringtone entry stays available.
   */
  private boolean isPhoneCapable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    int phoneType;
    if (telephonyManager != null) {
      phoneType = telephonyManager.getPhoneType();
    }
    else {
      phoneType = 1;
    }
    return phoneType != 0;
  }

  /**
   * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
   * controls are live only when isPlaylistPlaying reports that the service holds this screen's
   * playlist; otherwise everything resets to zero with the no_track title. The seek bar is looked
   * up again on each call because onStop clears the cached reference.
   */
  private void refreshControls()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlaylistPlaying()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is taken from the service only when there is no cached title view, no status
          // text yet, or the no_track placeholder is showing. playTrackAt and onStop clear the
          // cached view to force this, so a title already set by a broadcast isn't overwritten
          // otherwise.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String currentTime;
          // The service reports -1 when it has no position; the bar and label then show the start,
          // 0:00.
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = this.audioService.getDuration();
          String totalTime;
          if (duration != -1) {
            totalTime = TimeFormatter.format(duration);
          } else {
            totalTime = "0:00";
          }
          setTotalTime(totalTime);
          if (this.audioService.isPlaying()) {
            // While the service plays, progressUpdater is posted after 1000 ms and keeps
            // re-posting itself each second.
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // A fresh listener is installed on each refresh. Only user drags act: they seek the
        // service when this playlist is the one loaded, and the time label follows the thumb
        // either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public void onStartTrackingTouch(SeekBar bar) {}

          public void onStopTrackingTouch(SeekBar bar) {}

          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        // With no service, or a service busy with another playlist, the controls are disabled and
        // reset and blinking is stopped so the time label stays visible. The list is redrawn so no
        // row keeps a playing mark.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        startBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Collapses the refresh action view and clears the pending flag, so a spinner requested before
   * the menu existed isn't started later.
   */
  private void stopRefreshSpinner()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressPending = false;
  }

  /**
   * The refresh item's action view serves as the spinner. Before onCreateOptionsMenu has stored
   * the menu item, the request is kept in startProgressPending and replayed when the menu is
   * built.
   */
  private void startRefreshSpinner()
  {
    boolean start_pending;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      start_pending = false;
    }
    else
    {
      start_pending = true;
    }
    this.startProgressPending = start_pending;
  }

  /**
   * True when the service holds this screen's playlist, as judged by Playlist.matches, whether
   * audio is running, paused or stopped. It does not test whether sound is playing.
   */
  private boolean isPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  /**
   * Makes the tapped track current and asks the service to play it. The track is read through the
   * adapter; with no adapter, no such row or no bound service, only the playlist's current index
   * changes. The service gets this playlist, start index 0 and auto-play off before the play
   * intent carrying TRACK_INDEX is sent.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem selected_item;
    if (adapter != null) {
      selected_item = adapter.getItem(index);
    }
    else {
      selected_item = null;
    }
    if ((selected_item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next refreshControls take the new track's title
      // from the service.
      this.trackTitleView = null;
      // If the service isn't bound yet, binding with the same intent makes onServiceConnected call
      // refreshControls once it connects; when it is already bound, the controls refresh now.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshControls();
      }
    }
  }

  /**
   * Preferences file for the shuffle and repeat modes, stored under PLAYLIST_MODE and REPEAT_MODE.
   * The list position and playback state go to the activity's own getPreferences store instead.
   */
  private SharedPreferences getAppPrefs()
  {
    return getSharedPreferences("com.dev.app.mohamed.fo2ad.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Resolves the shuffle mode from its stored name, with SEQUENTIAL as the default when nothing
   * was saved. Enum valueOf never returns null and throws IllegalArgumentException for an unknown
   * name, so the fallbacks (playlist, then service, then SEQUENTIAL) apply only when no
   * preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getAppPrefs();
    Playlist.ShuffleMode shuffle_mode = null;
    if (preferences != null) {
      shuffle_mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffle_mode == null)
    {
      if (this.playlist != null) {
        shuffle_mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffle_mode = this.audioService.getShuffleMode();
      } else {
        shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle_mode;
  }

  /**
   * Same lookup as getShuffleMode for the repeat mode, with OFF as the stored default and the same
   * fallback order: playlist, service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getAppPrefs();
    Playlist.RepeatMode repeat_mode = null;
    if (preferences != null) {
      repeat_mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeat_mode == null)
    {
      if (this.playlist != null) {
        repeat_mode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeat_mode = this.audioService.getRepeatMode();
      } else {
        repeat_mode = Playlist.RepeatMode.OFF;
      }
    }
    return repeat_mode;
  }

  // True when the cached file for the given path exists on disk.
  private boolean isCachedFileAvailable(String path)
  {
    // A missing cache service or a null or empty path returns false before the disk is touched;
    // otherwise the cache service maps the path to the file location that is checked.
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(this.audioCacheService.getCachePath(path)).exists());
  }

  // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // A bound service and a new playlist are both required, or nothing changes. When the service
    // has no playlist at all, the new one is still handed over with start index 0.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist audio_playlist = this.audioService.getPlaylist();
      if (audio_playlist != null)
      {
        Playlist.reset();
        // Callers assign newPlaylist to this.playlist before calling, so this compares the
        // service's list with the new one. If they are equal, the service list is replaced as is;
        // if they don't match, the service keeps its own playlist and the method returns early.
        if (!audio_playlist.isEqualTo(this.playlist))
        {
          if (!audio_playlist.matches(newPlaylist)) {
            return;
          }
          // The service's current index is trusted only when it points at the item the service
          // reports as current. Otherwise the current item is looked up in the new list, first by
          // identity and then by URI; a -1 result fails isValidIndex and leaves the new list's
          // index unchanged.
          int index = audio_playlist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(audio_playlist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem current_item = this.audioService.getCurrentItem();
            if (current_item != null)
            {
              index = newPlaylist.indexOf(current_item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current_item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied so the new list shows the same playing, paused or stopped
        // state the service had.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Background pass that reconciles this playlist's cache entries with the files on disk and with
   * the player. It must be given its activity before execute, as cacheConnection does.
   * doInBackground returns whether any entry changed, and onPostExecute redraws the list only in
   * that case. The loops test isCancelled, so the cancel in onStop ends the pass between tracks.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio467758 activity;

    protected Object doInBackground(Object[] params)
    {
      Playlist activity_playlist = activity.playlist;
      boolean dirty_tracks = false;
      if ((activity_playlist != null) && (activity.audioCacheService != null))
      {
        boolean keep_offline = CacheSettings.isCacheEnabled();
        boolean auto_download = CacheSettings.isAutoDownload();
        if (activity.audioService != null)
        {
          // Only when the service holds this playlist does its current item count as now playing;
          // otherwise AudioItem.empty() is compared with each track instead.
          boolean is_our_playlist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem now_playing_item = is_our_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String track_uri = track.uri;
              boolean is_same_track = track.isSameAs(now_playing_item);
              if (activity.audioCacheService.hasItem(track_uri))
              {
                CacheItem cache_item = activity.audioCacheService.getCacheItem(track_uri);
                // A pinned entry stays downloaded only while offline caching is enabled and its
                // file still exists; otherwise it is marked not downloaded.
                if (cache_item.pinned)
                {
                  if (!((keep_offline) && (activity.isCachedFileAvailable(cache_item.path))))
                  {
                    activity.audioCacheService.setItemDownloaded(track_uri, false);
                    dirty_tracks = true;
                  }
                }
                else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // An unpinned DOWNLOADED entry is re-marked downloaded when caching is on and
                  // the file exists, or reset to NONE when the file is gone or caching is off. The
                  // list is marked dirty either way.
                  if ((keep_offline) && (activity.isCachedFileAvailable(cache_item.path))) {
                    activity.audioCacheService.setItemDownloaded(track_uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(track_uri, CacheItem.CacheState.NONE);
                  }
                  dirty_tracks = true;
                }
                CacheItem.CacheState state = cache_item.state;
                // With auto-download on, QUEUED entries are queued again when the track is
                // cacheable and not a live source.
                if ((auto_download) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isCacheable()) && (!track.source.isLive())) {
                    activity.audioCacheService.queueDownload(track.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!is_our_playlist) || (!is_same_track)))
                {
                  // PLAYING or STREAMING marks left on a track that isn't the service's current
                  // track, or that belongs to another playlist, are downgraded to STOPPED.
                  activity.audioCacheService.setItemStatus(track_uri, CacheItem.CacheState.STOPPED);
                  dirty_tracks = true;
                }
              }
              // The current track's mark is set from the service whether or not the cache already
              // has an entry for it: STREAMING or PLAYING while playing, PAUSED while paused. A
              // stopped service leaves the mark as it is.
              if ((is_our_playlist) && (is_same_track)) {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(track_uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(track_uri, CacheItem.CacheState.PLAYING);
                  }
                  dirty_tracks = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setItemStatus(track_uri, CacheItem.CacheState.PAUSED);
                  dirty_tracks = true;
                }
              }
            }
          }
        }
        else
        {
          // With no bound player, only the pinned and downloaded checks run and play-state marks
          // are left untouched.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String track_uri = track.uri;
              if (activity.audioCacheService.hasItem(track_uri))
              {
                CacheItem cache_item = activity.audioCacheService.getCacheItem(track_uri);
                if (cache_item.pinned)
                {
                  if ((keep_offline) && (activity.isCachedFileAvailable(cache_item.path))) {
                    continue;
                  }
                  activity.audioCacheService.setItemDownloaded(track_uri, false);
                }
                else
                {
                  if (cache_item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((keep_offline) && (activity.isCachedFileAvailable(cache_item.path))) {
                    activity.audioCacheService.setItemDownloaded(track_uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(track_uri, CacheItem.CacheState.NONE);
                  }
                }
                dirty_tracks = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return new Boolean(dirty_tracks);
    }

    protected void onCancelled() {}

    /**
     * Nothing is redrawn when the task was cancelled, nothing changed, or the list view is gone.
     */
    protected void onPostExecute(Object result)
    {
      Boolean loaded = (Boolean)result;
      if ((isCancelled()) || (!loaded) || (activity.recyclerView == null)) {
        return;
      }
      RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio467758_activity_title);
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Inflates the list menu. When enabled, the share item is forced into the toolbar with its share
   * icon (2 is SHOW_AS_ACTION_ALWAYS). The refresh item is kept only for playlists that can be
   * refreshed, and its reference is stored so the spinner methods can expand and collapse it.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuVisible)
    {
      MenuItem share_item = menu.findItem(R.id.share);
      if (share_item != null)
      {
        share_item.setShowAsAction(2);
        if (share_item != null)
        {
          share_item.setShowAsAction(2);
          share_item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed starts now that the item is available.
      if (this.startProgressPending) {
        startRefreshSpinner();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The base overload also receives the inflater; its third argument is passed as false.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    return parentReachability.isReachable(this, "material");
  }

  protected void onUserLeaveHint() {}

  /**
   * After the base class handles the delayed load, an ad is placed in contentAdLayout, the same
   * container onCreate fills.
   */
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Handles the list menu. The result is handled || super.onOptionsItemSelected, so shuffle items,
   * which return false here, still reach the base class after the mode is set, and repeat items
   * fall through to it when there is no playlist.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId()){
      default:
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else {
          handled = false;
        }
        break;
      // Only shows the no_current_track toast; the list does not scroll.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Sends the stop action to the service class; before the service binds, nothing is sent.
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      // Refresh saves the list position and playback state, then starts a new expansion; the
      // spinner runs until the expanded or error broadcast arrives.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // When the service is prepared, the share text is its now-playing line, unless that is the
      // no_track placeholder, plus the URI for streams. Without a prepared service, the playlist's
      // current track is described by buildNowPlayingText. If both give nothing, the app name is
      // shared in the listening_to format.
      case R.id.share:
      {
        AudioItem track_list = null;
        String shareText = "";
        if ((this.audioService != null) && (this.audioService.isPrepared()))
        {
          String now_playing = this.audioService.getNowPlayingText();
          if ((now_playing != null) && (now_playing.length() > 0) && (!now_playing.equals(getString(R.string.no_track)))) {
            shareText = getString(R.string.listening_to, now_playing);
          }
          track_list = this.audioService.getCurrentItem();
          if ((track_list != null) && (track_list.isStream()))
          {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + track_list.uri;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        {
          AudioItem track = this.playlist.getCurrentItem();
          shareText = buildNowPlayingText(track);
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
    }
    return (handled) || (super.onOptionsItemSelected(item));
  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu is shown, so the
   * radio marks follow changes made with the indicator buttons.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffle_item = menu.findItem(R.id.shuffle_mode);
    if (shuffle_item != null)
    {
      SubMenu shuffle_submenu = shuffle_item.getSubMenu();
      if (shuffle_submenu != null)
      {
        Playlist.ShuffleMode mode = getShuffleMode();
        int subitem_id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem subitem = shuffle_submenu.findItem(subitem_id);
        if (subitem != null) {
          subitem.setChecked(true);
        }
      }
    }
    MenuItem repeat_item = menu.findItem(R.id.repeat_mode);
    if (repeat_item != null)
    {
      SubMenu repeat_submenu = repeat_item.getSubMenu();
      if (repeat_submenu != null)
      {
        Playlist.RepeatMode repeat = getRepeatMode();
        int subitem_id = R.id.repeat_mode_off;
        // OFF, ONE_TRACK and ALL_TRACKS each select their own entry; any other value keeps
        // repeat_mode_off checked.
        switch (repeat)
        {
          case OFF:
            subitem_id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            subitem_id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            subitem_id = R.id.repeat_mode_all;
            break;
        }
        MenuItem subitem = repeat_submenu.findItem(subitem_id);
        if (subitem != null) {
          subitem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Dialog 2 is the track-info sheet and dialog 3 the lookup progress. Their content is filled
   * later in onPrepareDialog, which runs on every showDialog, so one created dialog can show
   * different tracks.
   */
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      default:
        return super.onCreateDialog(id);
      case 2:
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll view.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // Clearing the flag on OK or cancel stops onPrepareDialog from refilling the sheet and
            // keeps the sheet from being restored after recreation.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialogInterface)
          {
            showingTrackInfo = false;
          }
        }).create();
      // Case 3 has no body, so it leaves the switch and builds the progress dialog below.
      case 3:
    }
    ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.getting_track_info));
    progressDialog.setIndeterminate(true);
    // Cancelling the progress dialog stops the running lookup, forgets the pending item and
    // removes dialog 3, so the next request creates a fresh dialog.
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialogInterface)
      {
        if (metadataTask != null)
        {
          metadataTask.cancel(true);
          metadataTask = null;
          pendingItem = null;
          removeDialog(3);
        }
      }
    });
    return progressDialog;
  }

  /**
   * Text shown in the track-info sheet. These fields are saved in onSaveInstanceState and restored
   * in onCreate so the sheet can be refilled after the activity is recreated.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  /**
   * Vertical scroll of the description area. It is read from the scroll view when state is saved
   * and applied again by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Item whose information is being fetched. It is set before showDialog(3), read by
   * onPrepareDialog, saved as a parcelable, and cleared when the lookup ends or is cancelled.
   */
  AudioItem pendingItem;
  /**
   * Running lookup task, kept so the progress dialog's cancel and onDestroy can stop it.
   */
  MetadataLoader metadataTask;
  /**
   * True while the info sheet is meant to be on screen; onPrepareDialog fills the sheet only when
   * it is set.
   */
  boolean showingTrackInfo;
  /**
   * URI compared by isNewHtml; volatile, so a write from another thread is seen by the main
   * thread. It is saved and restored with the instance state.
   */
  volatile String lastBadHtml;

  /**
   * True for a non-null URI that differs from lastBadHtml. A null URI counts as not new, so its
   * live stream gets empty info without a fetch.
   */
  private boolean isNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * Completion may come from a background task, so the dialogs are swapped on the handler's
   * thread. The progress dialog (id 3) is removed before the info dialog (id 2) opens. Artist,
   * album and year are always cleared here.
   */
  // The track-info helpers' steps, as showTrackInfo takes them: the lookup is over ...
  void dismissDownloadingTrackInfoDialog()
  {
    this.metadataTask = null;
  }

  // ... and no item is pending ...
  void hideRefreshButton()
  {
    this.pendingItem = null;
  }

  // ... and the new text starts at its top.
  void setTrackInfoText()
  {
    this.trackInfoScrollY = 0;
  }

  /**
   * Finishes a lookup. The task and pending item are cleared on the caller's thread, then the
   * dialog switch runs through the handler. Metadata other than TrackMetadata.empty() adds the
   * stream's current title below the track title after a blank line, plus a status block with
   * online state, listeners, peak, maximum and bitrate. The description comes from the item, the
   * scroll resets to the top, and showDialog(2) triggers onPrepareDialog, which shows only the
   * non-empty sections.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.metadataTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        public void run()
        {
          removeDialog(3);
          String shoutcast_info = "";
          // != compares with the shared empty instance by reference, so only that instance is
          // treated as having no metadata.
          if ((metadata != null) && (metadata != TrackMetadata.empty()))
          {
            String newline = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
              trackInfoTitle = (item.title + newline + newline + metadata.getStreamTitle());
            } else {
              trackInfoTitle = item.title;
            }
            // The first status line reads online when metadata.status is non-zero and offline when
            // it is 0; the other lines format the listener counts and bitrate from the metadata
            // fields.
            shoutcast_info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast_info;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the sheet from the trackInfo fields for dialog 2 and starts the lookup for dialog 3. In
   * the sheet, each section's heading, separator line and text are shown together when the text is
   * non-empty and set to GONE otherwise, so empty fields take no space.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Nothing is filled unless showTrackInfo or restored state marked the sheet as showing and
      // its view exists.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }
      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null)
      {
        String title;
        // An empty or missing title shows the track_has_no_title string instead of a blank line.
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
          title = this.trackInfoTitle;
        } else {
          title = getString(R.string.track_has_no_title);
        }
        titleText.setText(title);
      }
      View artist_heading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artist_line = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artist_text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      // showTrackInfo clears artist, album and year, so these three sections stay hidden unless
      // restored state fills them.
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artist_heading != null) {
          artist_heading.setVisibility(View.VISIBLE);
        }
        if (artist_line != null) {
          artist_line.setVisibility(View.VISIBLE);
        }
        if (artist_text != null)
        {
          artist_text.setText(this.trackInfoArtist);
          artist_text.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artist_heading != null) {
          artist_heading.setVisibility(View.GONE);
        }
        if (artist_line != null) {
          artist_line.setVisibility(View.GONE);
        }
        if (artist_text != null) {
          artist_text.setVisibility(View.GONE);
        }
      }
      View album_heading = this.trackInfoView.findViewById(R.id.album_heading);
      View album_line = this.trackInfoView.findViewById(R.id.album_line);
      TextView album_text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (album_heading != null) {
          album_heading.setVisibility(View.VISIBLE);
        }
        if (album_line != null) {
          album_line.setVisibility(View.VISIBLE);
        }
        if (album_text != null)
        {
          album_text.setText(this.trackInfoAlbum);
          album_text.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (album_heading != null) {
          album_heading.setVisibility(View.GONE);
        }
        if (album_line != null) {
          album_line.setVisibility(View.GONE);
        }
        if (album_text != null) {
          album_text.setVisibility(View.GONE);
        }
      }
      View year_heading = this.trackInfoView.findViewById(R.id.year_heading);
      View year_line = this.trackInfoView.findViewById(R.id.year_line);
      TextView year_text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (year_heading != null) {
          year_heading.setVisibility(View.VISIBLE);
        }
        if (year_line != null) {
          year_line.setVisibility(View.VISIBLE);
        }
        if (year_text != null)
        {
          year_text.setText(this.trackInfoYear);
          year_text.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (year_heading != null) {
          year_heading.setVisibility(View.GONE);
        }
        if (year_line != null) {
          year_line.setVisibility(View.GONE);
        }
        if (year_text != null) {
          year_text.setVisibility(View.GONE);
        }
      }
      View shoutcast_heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcast_line = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcast_text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      // This is the stream status block built in showTrackInfo; it is empty, and its section
      // hidden, when no metadata came back.
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcast_heading != null) {
          shoutcast_heading.setVisibility(View.VISIBLE);
        }
        if (shoutcast_line != null) {
          shoutcast_line.setVisibility(View.VISIBLE);
        }
        if (shoutcast_text != null)
        {
          shoutcast_text.setText(this.trackInfoShoutcast);
          shoutcast_text.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (shoutcast_heading != null) {
          shoutcast_heading.setVisibility(View.GONE);
        }
        if (shoutcast_line != null) {
          shoutcast_line.setVisibility(View.GONE);
        }
        if (shoutcast_text != null) {
          shoutcast_text.setVisibility(View.GONE);
        }
      }
      View description_heading = this.trackInfoView.findViewById(R.id.description_heading);
      View description_line = this.trackInfoView.findViewById(R.id.description_line);
      TextView description_text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (description_heading != null) {
          description_heading.setVisibility(View.VISIBLE);
        }
        if (description_line != null) {
          description_line.setVisibility(View.VISIBLE);
        }
        if (description_text != null)
        {
          description_text.setText(this.trackInfoDescription);
          description_text.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so the scroll is applied after the new description text has been laid out; a
            // scroll set before layout can be limited by the old content height.
            scrollView.post(new Runnable()
            {
              public void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (description_heading != null) {
          description_heading.setVisibility(View.GONE);
        }
        if (description_line != null) {
          description_line.setVisibility(View.GONE);
        }
        if (description_text != null) {
          description_text.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // A null pendingItem means there is nothing to load. The progress dialog is then removed by
      // a posted call instead of during the prepare, and the user is told.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.source.isLive())
        {
          // For a live stream, the page is fetched only when its URI differs from lastBadHtml. That
          // field holds the last URI whose fetch gave no metadata, so asking again for the same
          // stream shows empty info without a new fetch.
          boolean is_new_html = isNewHtml(item.uri);
          if (is_new_html)
          {
            this.pendingItem = item;
            // The callback receives the result for this item; the task is stored so cancelling the
            // dialog or onDestroy can stop it.
            MetadataHtmlTask htmlTask = new MetadataHtmlTask(new TrackMetadataCallback(this, item));
            this.metadataTask = htmlTask;
            htmlTask.execute(item.uri);
          }
          else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else
        {
          // Non-live tracks are read either from the app's assets or fetched by URI, and both
          // paths report to one callback for this item.
          this.pendingItem = item;
          Audio467758TrackInfoCallback load_handler = new Audio467758TrackInfoCallback(this, item);
          if (item.isAsset())
          {
            AssetLoadTask assetTask = new AssetLoadTask(load_handler);
            this.metadataTask = assetTask;
            try
            {
              String path = item.uri;
              // Asset tracks sit under the playlist's folder: folder "audio" and URI "a.mp3" open
              // "audio/a.mp3". A null or empty folder uses the URI alone.
              String folder = this.playlist.folder;
              if ((folder != null) && (!"".equals(folder))) {
                path = folder + "/" + path;
              }
              // openFd throws IOException when the asset is missing or stored compressed; the
              // catch below then shows the track without lookup data.
              AssetFileDescriptor description = getAssets().openFd(path);
              assetTask.execute(description);
            }
            catch (IOException e)
            {
              e.printStackTrace();
              this.metadataTask = null;
              this.pendingItem = null;
              if (this.handler != null) {
                // The track is shown without lookup data.
                this.handler.post(new Audio467758ShowTrackInfoTask(this, item));
              }
            }
          }
          else
          {
            // Other tracks are fetched from their URI in the background.
            MetadataFetchTask fetchTask = new MetadataFetchTask(load_handler);
            this.metadataTask = fetchTask;
            fetchTask.execute(item.uri);
          }
        }
      } else if (this.handler != null) {
        this.handler.post(new Audio467758ToastTask(this));
      }
    }
  }

  /**
   * The view lookup is cached in trackTitleView. statusText is updated even when the view can't be
   * found, so later comparisons with no_track still work.
   */
  private void setTrackTitle(String title)
  {
    TextView textView = this.trackTitleView;
    if (textView == null)
    {
      textView = (TextView)findViewById(R.id.track_title);
      this.trackTitleView = textView;
    }
    if (textView != null) {
      textView.setText(title);
    }
    this.statusText = title;
  }

  /**
   * Lazy lookup of the elapsed-time label, cached in currentTimeView, which blinkTimer and
   * startBlink also use.
   */
  private void setCurrentTime(String time)
  {
    TextView textView = this.currentTimeView;
    if (textView == null)
    {
      textView = (TextView)findViewById(R.id.time_current);
      this.currentTimeView = textView;
    }
    if (textView != null) {
      textView.setText(time);
    }
  }

  /**
   * Lazy lookup of the total-time label, cached in totalTimeView.
   */
  private void setTotalTime(String totalTimeString)
  {
    TextView textView = this.totalTimeView;
    if (textView == null)
    {
      textView = (TextView)findViewById(R.id.time_total);
      this.totalTimeView = textView;
    }
    if (textView != null)
    {
      textView.setText(totalTimeString);
    }
  }

  /**
   * Tints the control bar. A color of -1 means "take the toolbar theme's text color"; if the theme
   * attribute is missing, primaryColor keeps its earlier value. secondaryColor starts as
   * primaryColor and is replaced by the theme's secondary text color derived from it. Main buttons
   * and time labels get primaryColor and the shuffle and repeat indicators secondaryColor, which
   * their update methods then adjust per mode.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.primaryColor = color;
      }
    }
    else
    {
      this.primaryColor = color;
    }
    this.secondaryColor = this.primaryColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.primaryColor);
    }
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(this.primaryColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(this.primaryColor);
    }
  }

  /**
   * Stores the list position and playback state in the activity's private preferences. The first
   * fully visible row is used, or 0 when no row is fully visible and -1 comes back;
   * refreshPlaylistView scrolls back to it. commit writes synchronously, so the values are on disk
   * before onPause returns.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int firstVisiblePosition;
      firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == -1){
        firstVisiblePosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
        if (sharedPreferencesEditor != null)
        {
          sharedPreferencesEditor.putInt("listIndex", firstVisiblePosition);
          if (this.playlist != null)
          {
            // Playback state is stored by enum name and the current track by index, and only when
            // a playlist exists.
            sharedPreferencesEditor.putString("playerState", this.playlist.playbackState.name());
            sharedPreferencesEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          sharedPreferencesEditor.commit();
        }
      }
    }
  }

  /**
   * Asks the playlist manager service to write the playlist to its JSON file. The playlist itself
   * travels through setCurrentPlaylist rather than the intent, and is placed there before the
   * service is started.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.action.SAVE", null, this, Audio467758_PlaylistManager.class);
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467758_playlist.json");
    Audio467758_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Stops the blink timer and makes the time label visible again, so it is not left hidden
   * mid-blink.
   */
  private void startBlink()
  {
    // Called for the Preparing, Stopped and Playing states and when the controls reset; blinking
    // starts again through blinkTimer.start when playback is found paused.
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shows the pause button only when playing is true and the service holds this playlist;
   * otherwise the play button shows. When both views exist, exactly one of them is visible after
   * the call.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause;
    if ((playing) && (isPlaylistPlaying())) {
      showPause = true;
    }
    else {
      showPause = false;
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Picks the repeat icon for the mode. OFF shows the plain icon in secondaryColor; ONE_TRACK
   * shows the repeat-one icon and ALL_TRACKS the plain icon, both ending tinted with primaryColor
   * by the SRC_IN filter applied after the switch.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
    if (v == null) {
      return;
    }
    int color;
    switch (mode)
    {
      case OFF:
        v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.secondaryColor;
        break;
      case ONE_TRACK:
        v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.primaryColor;
        break;
      case ALL_TRACKS:
        v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        v.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
        color = this.primaryColor;
        break;
      default:
        v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Applies a repeat mode everywhere it is kept: the service, the shown playlist, the indicator
   * and the REPEAT_MODE preference. A non-empty message is shown as a toast; the indicator tap
   * supplies one and menu selection doesn't.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon in secondaryColor; SHUFFLE only changes the tint to
   * primaryColor and keeps the current drawable.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode){
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Sets the shuffle mode on the shown playlist and, separately, on the service's playlist, then
   * updates the indicator and the PLAYLIST_MODE preference. Turning shuffle on reorders the shown
   * list and redraws it; switching to SEQUENTIAL only records the mode here and reorders nothing.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (audioPlaylist != null)
    {
      audioPlaylist.shuffleMode = mode;
      // The service's list is shuffled too unless sameAs reports it as the shown playlist, which
      // was just shuffled above; with no shown playlist, it is shuffled regardless.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist != null ? !audioPlaylist.sameAs(this.playlist) : true))) {
        audioPlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Reuses one Toast, so quick repeated taps replace the message text instead of queueing a new
   * toast each time.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private Toast toast = null;
  /**
   * Asks the playlist manager to load the saved JSON playlist, passing the maximum age the saved
   * copy may have. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED shows the list and
   * PLAYLIST_NOT_LOADED starts expandPlaylist. Callers pass 86,400,000 ms (24 × 60 × 60 × 1000,
   * one day) or 0.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.action.LOAD", null, this, Audio467758_PlaylistManager.class);
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467758_playlist.json");
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
   * built from an expander holding this screen's key, the stored modes and the owner class is
   * placed with setCurrentPlaylist before the service starts. The intent carries the resource IDs
   * and asks for a save after expanding, and the spinner runs until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467758_PlaylistManager.class);
    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
    playlistBuilder.key = "Audio467758/playlist_895959_532887_467758";
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerClassName = getClass().getName();
    Audio467758_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467758_track_files);
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467758_track_titles);
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467758_track_descriptions);
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467758_track_types);
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467758_playlist.json");
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    // Runs when the player service binds. The controls refresh first and blinking starts if this
    // playlist is paused; then the two playlists are reconciled before any auto-play request is
    // served.
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioService = ((AudioService)serviceBinder.serviceReference.get());
      serviceBound = true;
      refreshControls();
      // When our playlist is paused in the service, the time label blinks.
      if ((Audio467758.this.audioService != null) && (Audio467758.this.isPlaylistPlaying()) && (Audio467758.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
      {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      Playlist servicePlaylist;
      PlaylistAdapter adapter;
      if ((playlist != null) && (audioService != null))
      {
        servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // A non-empty service playlist that matches this one replaces the local object, so
          // screen and service share one instance with its index and state, and the adapter is
          // pointed at it. A non-empty service playlist that doesn't match is left alone.
          if (playlist.matches(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            adapter = (PlaylistAdapter)Audio467758.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // A null or empty service playlist receives this screen's list, so play and navigation
          // intents have something to act on.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A track requested in the launch intent takes precedence over the generic pending
        // auto-play, which starts from the first track; both flags are cleared once served.
        if (autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // On binding, the cache service is pointed at the shared audio_cache.dat file and then given
    // Audio467758_cache.dat to merge and delete. A new CacheSyncTask starts only after both calls.
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioCacheService = ((AudioCacheService)serviceBinder.serviceReference.get());
      cacheBound = true;
      audioCacheService.setCurrentFilename("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio467758_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio467758.this;
      cacheTask.execute();
    }

    // Clears the bound flag so the next onStart binds again.
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheHandle = null;
    }
  };
  /**
   * Each tick flips the elapsed-time label between visible and invisible; blinkVisible holds the
   * state the next tick applies. The timer is started for paused playback and stopped by
   * startBlink.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable()
  {
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service once per second while it plays; a -1 position shows 0:00. It stops
   * re-posting itself once the service reports not playing or the seek bar reference is gone,
   * which happens when onStop clears it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if (audioService == null) {
        return;
      }
      if (seekBar != null)
      {
        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Builds the long-press menu for one track. Each entry's group ID names the action (6 info, 1
    // ringtone, 2 notification, 3 alarm, 4 share), and its item ID carries the track position,
    // which onContextItemSelected reads back. An invalid position gives no entries; a null item
    // still gets the sound and share entries under a generic header.
    Playlist currentPlaylist;
    AudioItem item;
    currentPlaylist = this.playlist;
    if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(position)))
    {
      item = currentPlaylist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a telephony radio, as checked by isPhoneCapable.
      if ((this.ringtoneMenuEnabled) && (isPhoneCapable())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Final step of setting a sound, once both permissions are in place. Checks run in order, each
   * failure showing a toast and returning early: external storage mounted, a playlist present, a
   * valid index with an item, not a live stream, and a phone radio for ringtones. The item, the
   * playlist folder and the sound type are then sent to SetRingtoneService.
   */
  private void setTrackAsSound(int index, int soundType)
  {
    if (!"mounted".equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (this.playlist.isValidIndex(index)) {
      item = this.playlist.getItem(index);
    }
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.source.isLive())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if ((!isPhoneCapable()) && (soundType == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }

  /**
   * Dispatches long-press actions by group ID, using the item ID as the track position. Items with
   * ID -1 and unknown groups go to the base class; each handled group returns true even when its
   * preconditions fail.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info: the item is stored and the progress dialog shown, and onPrepareDialog(3) then
    // picks the loader for that item.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem selectedAudioItem = this.playlist.getItem(itemId);
        if (selectedAudioItem != null)
        {
          selectedAudioItem.source.isLive();
          this.pendingItem = selectedAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
      // Sound entries check write-settings access first; without it, the settings-screen step runs
      // and the storage step follows in onActivityResult.
      case 1:
        if (this.ringtoneMenuEnabled)
        {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(1, itemId);
          } else {
            requestWriteSettingsAndSet(1, itemId);
          }
        }
        return true;
      case 2:
        if (this.notificationMenuEnabled)
        {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(2, itemId);
          } else {
            requestWriteSettingsAndSet(2, itemId);
          }
        }
        return true;
      case 3:
        if (this.alarmMenuEnabled)
        {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(3, itemId);
          } else {
            requestWriteSettingsAndSet(3, itemId);
          }
        }
        return true;
      // Share builds the text with buildNowPlayingText; a missing item or playlist shows an error
      // toast and nothing is shared.
      case 4:
        if (this.shareMenuEnabled)
        {
          Intent shareIntent = null;
          if (this.playlist != null)
          {
            AudioItem shareItem = this.playlist.getItem(itemId);
            if (shareItem != null)
            {
              String str = buildNowPlayingText(shareItem);
              if (str.length() == 0) {
                str = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, str);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      // Download then play. This builds a PendingIntent for the player with the track index,
      // player type 0, playlist ID, manager action prefix and optional title, plus a nested
      // PendingIntent that reloads the saved playlist. Each getService call gets a new request
      // code from IdGenerator, because PendingIntents that differ only in extras would otherwise
      // resolve to the same one.
      case 11:
        if (this.playlist != null)
        {
          AudioItem selectedAudioItem = this.playlist.getItem(itemId);
          if ((selectedAudioItem != null) && (selectedAudioItem.isCacheable()) && (!selectedAudioItem.source.isLive()))
          {
            int request_code = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = selectedAudioItem.title;
            Intent playIntent = new Intent("com.dev.app.mohamed.fo2ad.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_MANAGER_PREFIX", Audio467758_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TITLE", title);
            }
            Intent loadIntent = Audio467758_PlaylistManager.createLoadIntent(this, "Audio467758_playlist.json");
            playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, request_code, playIntent, 0);
            if (pendingIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise the same request goes to
            // AudioCacheService as a DOWNLOAD intent with auto-play on and the play PendingIntent
            // attached.
            if (audioCacheService != null)
            {
              audioCacheService.download(selectedAudioItem.uri, false, true, pendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", selectedAudioItem.uri);
              downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        return true;
      // Download only: queued through the bound service, or sent as a DOWNLOAD intent with
      // auto-play off when the service isn't bound.
      case 12:
        if (this.playlist != null)
        {
          AudioItem selectedAudioItem = this.playlist.getItem(itemId);
          if ((selectedAudioItem != null) && (selectedAudioItem.isCacheable()) && (!selectedAudioItem.source.isLive()))
          {
            if (audioCacheService != null)
            {
              audioCacheService.queueDownload(selectedAudioItem.uri);
              return true;
            }
            Intent download_intent = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            download_intent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", selectedAudioItem.uri);
            download_intent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", false);
            startService(download_intent);
            return true;
          }
        }
        return true;
      // Cancelling a download needs a bound cache service; without one nothing happens.
      case 13:
        if ((this.playlist != null) && (audioCacheService != null))
        {
          AudioItem selectedAudioItem = this.playlist.getItem(itemId);
          if (selectedAudioItem != null)
          {
            audioCacheService.cancelDownload(selectedAudioItem.uri);
            return true;
          }
        }
        return true;
      // Both groups play the chosen track the same way as a row tap.
      case 14:
      case 15:
        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop apply only when the chosen row is the current track of the playlist the
      // service holds; other rows are ignored.
      case 16:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          Intent pause_intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(pause_intent);
        }
        return true;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          Intent stop_intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stop_intent);
        }
        return true;
      // Restart from the beginning. On the current track the player seeks to 0 and the stored
      // progress is reset; on another track only the cache service's stored progress is reset. The
      // list redraws when either happened.
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean isSeekToZero = false;
          if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
            }
            isSeekToZero = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
            isSeekToZero = true;
          }
          if (isSeekToZero)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      // Deletes the cached copy, directly through the bound service or by a DELETE intent to
      // AudioCacheService.
      case 19:
        if (this.playlist != null)
        {
          AudioItem selectedAudioItem = this.playlist.getItem(itemId);
          if (selectedAudioItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCached(selectedAudioItem.uri);
              return true;
            }
            Intent delete_intent = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            delete_intent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", selectedAudioItem.uri);
            startService(delete_intent);
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int i = view.getId();
    Intent intent;
    // Play hands this playlist to the service and starts from the playlist's current index, or 0
    // when there is no playlist, with player type 0. Before the service binds, nothing happens.
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        if (this.playlist != null){
          i = this.playlist.getCurrentIndex();
        }
        else {
          i = 0;
        }
        intent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", i);
        intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null)
      {
        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null)
      {
        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
    }
    else if (i == R.id.prev)
    {
      // When the service holds this playlist, the service moves to the previous track; otherwise
      // only the local current index moves back and the list redraws to show it.
      if (isPlaylistPlaying())
      {
        intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.next)
    {
      // Next mirrors previous: the service advances when it holds this playlist, otherwise the
      // local playlist advances with reason MANUAL.
      if (isPlaylistPlaying())
      {
        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.indicator_shuffle)
    {
      // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the stored
      // mode.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (i == R.id.indicator_repeat)
    {
      // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
      // confirmed by a toast.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode){
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }

  /**
   * String resource ID of the app name, looked up once in onCreate; the share paths use it for
   * their fallback text.
   */
  int appNameId = -1;

  /**
   * Builds the screen, restores the track-info and spinner state, and decides where the playlist
   * comes from. Services and receivers are not touched here; onStart binds and registers them.
   */
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio467758_activity_title);
    // The control bar is inflated into the stub; setInflatedId(-1), which is View.NO_ID, lets the
    // inflated layout keep its own ID. If inflation gives no view, the stub is hidden.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton controlButton = (ImageButton)findViewById(R.id.prev);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }
    controlButton = (ImageButton)findViewById(R.id.next);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }
    controlButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }
    controlButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1) {
      this.appNameId = AppInfo.getAppNameId(this);
    }
    boolean getting_track_info;
    // Saved state restores the track-info fields, status text and refresh flags. A saved pending
    // item also counts as a lookup in progress, which changes the load age passed below to 0.
    if (bundle != null)
    {
      getting_track_info = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = getting_track_info;
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)bundle.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        getting_track_info = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      getting_track_info = false;
    }
    Intent launchIntent = getIntent();
    if (launchIntent != null)
    {
      // A launch intent can ask for a track to play once playlist and service are ready; -1 means
      // none.
      this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      launchIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // A new request is made only when the manager isn't already loading or expanding for this
    // screen; otherwise its broadcast will deliver the playlist.
    if (!Audio467758_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio467758_track_types, R.array.Audio467758_track_files);
      // An expandable playlist is loaded from its saved copy with a maximum age of 86,400,000 ms
      // (one day), or 0 when a track-info sheet or lookup is being restored; the refresh menu item
      // is enabled for it.
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist((!this.showingTrackInfo) && (!getting_track_info) ? 86400000L : 0L);
      }
      else
      {
        // A fixed playlist is built directly from the resource arrays with the stored modes and
        // shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio467758/playlist_895959_532887_467758";
        expander = expander.withResources(this, R.array.Audio467758_track_files, R.array.Audio467758_track_titles, R.array.Audio467758_track_descriptions, R.array.Audio467758_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        this.playlist = expander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, there is no saved flag, so expandability is
      // worked out again; the spinner shows if the manager is expanding.
      if (bundle == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio467758_track_types, R.array.Audio467758_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio467758_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
    // screen.
    setVolumeControlStream(3);
    AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 tells applyThemeColors to take colors from the toolbar theme until onToolbarSwatchReady
    // supplies a color.
    applyThemeColors(-1);
  }

  /**
   * Shows the current playlist in the list and serves pending auto-play. The adapter is created
   * once, with this activity as its click and long-press listener, and afterwards only given the
   * new playlist. The list then scrolls to the saved listIndex.
   */
  void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      int row_layout;
      row_layout = R.layout.audio_list_row_audio467758;
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, row_layout);
      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null)) {
      // Auto-play starts only when the service is stopped, or paused on another playlist, so
      // playback already running isn't replaced; the pending request is dropped either way.
      // Without a bound service, the flags stay set for onServiceConnected.
      if (this.autoPlayTrack >= 0)
      {
        boolean is_our_playlist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!is_our_playlist))){
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (this.autoPlayPending)
      {
        boolean is_our_playlist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!is_our_playlist))){
          playTrackAt(0);
        }
        this.autoPlayPending = false;
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    /**
     * Takes the results of load, expand, save and error requests from the playlist manager
     * service.
     */
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced: the service is updated only when it is bound
        // and either has no playlist or holds one matching the old list.
        boolean update_service = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
          update_service = false;
        }
        Playlist.RepeatMode repeat_mode = getRepeatMode();
        Playlist.ShuffleMode shuffle_mode = getShuffleMode();
        Playlist loaded_playlist = Audio467758_PlaylistManager.getCurrentPlaylist();
        if (loaded_playlist != null)
        {
          // The loaded list takes the stored modes, is synced into the service, shown and saved
          // again, and then the controls refresh; a paused service on this playlist restarts
          // blinking.
          playlist = loaded_playlist;
          playlist.repeatMode = repeat_mode;
          playlist.shuffleMode = shuffle_mode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (update_service)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshControls();
          if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no usable saved copy, the playlist is rebuilt from resources.
        expandPlaylist();
      }
      else if ("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Expansion follows the loaded path but doesn't save here, since the expand request
        // already asked for a save, and doesn't refresh the controls. The spinner stops even when
        // no playlist came back.
        boolean update_service = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
          update_service = false;
        }
        Playlist.RepeatMode repeat_mode = getRepeatMode();
        Playlist.ShuffleMode shuffle_mode = getShuffleMode();
        Playlist expanded_playlist = Audio467758_PlaylistManager.getCurrentPlaylist();
        if (expanded_playlist != null)
        {
          playlist = expanded_playlist;
          playlist.repeatMode = repeat_mode;
          playlist.shuffleMode = shuffle_mode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (update_service)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshSpinner();
      }
      else if ("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
      else if ("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Status names are parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING acts, by
        // stopping the spinner; load and save errors are ignored.
        String action_status = intent.getStringExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS");
        if (action_status != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(action_status);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
          }
        }
      }
    }
  }

  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    /**
     * Mirrors the player service's broadcasts into the controls.
     */
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service holds this playlist, so playback started from
      // another list doesn't change these controls.
      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.STATE");
        intent.getIntExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)){
          // Preparing shows the new title and the pause button, stops blinking and resets the time
          // to 0:00 before the duration is known.
          case Preparing:
            if (audioService != null) {
              String now_playing_text = audioService.getNowPlayingText();
              setTrackTitle(now_playing_text);
            }
            updatePlayPauseButtons(true);
            startBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopped resets the bar and time, shows play, and blanks the title unless it already
          // shows no_track. The seek bar is looked up again because onStop may have cleared it.
          case Stopped:
            if (seekBar == null) {
              seekBar = ((SeekBar)findViewById(R.id.seekbar));
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            startBlink();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          // Playing reloads everything through refreshControls, which also restarts the
          // once-per-second progress polling.
          case Playing:
            refreshControls();
            updatePlayPauseButtons(true);
            startBlink();
            break;
          // Paused shows the play button and starts blinking the elapsed time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // The list redraws after each state change so the row marks follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.dev.app.mohamed.fo2ad.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String now_playing_text = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track. While the service is stopped, incoming text is
        // blanked unless the title already shows no_track.
        if ((now_playing_text != null) && (now_playing_text.length() != 0))
        {
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            now_playing_text = "";
          }
        }
        else {
          now_playing_text = getString(R.string.no_track);
        }
        setTrackTitle(now_playing_text);
      }
      else if ("com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.dev.app.mohamed.fo2ad.broadcast.ERROR".equals(action))
      {
        // A service error message replaces the track title.
        String error_message = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.ERROR_MESSAGE");
        if (error_message != null) {
          setTrackTitle(error_message);
        }
      }
    }
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If access
   * is now granted and a request is pending, the storage-permission step continues with it;
   * otherwise the request is dropped. Every result also reaches the base class.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
          requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Saves the track-info sheet, lookup and spinner state under the keys onCreate reads. The
   * description scroll is taken from the live scroll view only while the sheet is showing.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View sv = this.trackInfoView.findViewById(R.id.scrollview);
      if (sv != null)
      {
        this.trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Binds the player and cache services and registers the three local receivers, each step guarded
   * so repeated starts don't bind or register twice.
   */
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding marks a bind already requested, so a bind that hasn't connected yet isn't
    // repeated.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if it
      // isn't running.
      Intent intent = new Intent("com.dev.app.mohamed.fo2ad.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      // LocalBroadcastManager delivers only broadcasts sent within this app's process.
      IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED");
      filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED");
      filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED");
      filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dev.app.mohamed.fo2ad.Audio467758.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // The controls refresh at once, though audioService may still be null until the connection
    // arrives.
    refreshControls();
  }

  protected void onResume()
  {
    super.onResume();
  }

  protected void onPause()
  {
    super.onPause();
    // The list position and playback state are saved on each pause so the next refreshPlaylistView
    // can scroll back.
    savePlaybackState();
    this.isRetaining = false;
  }

  protected void onDestroy()
  {
    // A running lookup is cancelled and references are dropped before the base class tears down.
    if (this.metadataTask != null)
    {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
   * expanding. The sync task is cancelled, the player is unbound whenever a bind was requested,
   * even one not yet connected, and receivers are unregistered and nulled so onStart registers
   * them again. Cached views are cleared so the next refreshControls looks them up afresh.
   */
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio467758_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBinding)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshSpinner();
  }

  /**
   * Handles the system permission prompt. Request codes 1, 2 and 3 are the sound types from
   * requestStoragePermissionAndSet; an empty grantResults array, which the system gives when the
   * request is interrupted, counts as denied. The pending pair is cleared for every code.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * When the screen returns from being stopped, an expandable playlist is refreshed according to
   * the manager's stored status. EXPANDED expands again, SAVED reloads with a one-day age (24 × 60
   * × 60 × 1000 = 86,400,000 ms), and other statuses do nothing.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio467758_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24L * 60L * 60L * 1000L);
      }
    }
  }

  /**
   * Marks that the activity is being kept across a configuration change; onPause resets the flag.
   */
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.isRetaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * A swatch color of -1 leaves the control bar background unchanged; otherwise the bar takes the
   * toolbar color. The text color goes to applyThemeColors, where -1 again falls back to the
   * toolbar theme.
   */
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    if (color != -1)
    {
      this.toolbarColor = color;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null){
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  /**
   * Last toolbar swatch color applied to the control bar background.
   */
  private int toolbarColor;
}

/*
 * Drives a single audio playlist screen. It shows the tracks in a list and mirrors the state of a
 * bound playback service in a control bar. Button, row and menu actions go to that service, to a
 * bound download-cache service and to a playlist manager service. The playlist comes either from
 * bundled resource arrays or, when it is expandable, from the manager. The manager loads a saved
 * JSON copy or expands the resources, and reports back through local broadcasts that the inner
 * receivers handle. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so service calls sit behind null checks.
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
 * The activity is the click target for the control-bar buttons and, through PlaylistAdapter's
 * listeners, for row taps and long-press menus. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlist. Context actions can set a
 * track as a system sound after settings and storage permission checks, share it, or show a
 * metadata dialog that background tasks fill.
 */
public class Audio467745 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

  /**
   * Mirrors the playback service's local broadcasts into the control bar. onStart registers it and
   * onStop unregisters it, so it runs only while the screen is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about a playlist other than this screen's are dropped, so playback started from
      // another screen never changes this control bar.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.STATE");
        intent.getIntExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
        // The state extra must name an AudioService.PlaybackState constant, because Enum.valueOf
        // throws for a null or unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // The seek bar field is cleared in onStop, so it is looked up again here before being
          // reset to zero along with the time text.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // Only a real title is blanked; when the "no track" placeholder is already shown it is
            // left in place after the stop.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // The now-playing text is shown as soon as the next track starts preparing, and the
          // buttons already switch to their playing layout.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Pausing makes the current-time text blink, and the blinking runs until a later state
          // change calls stopBlinking.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          // updatePlaybackUi re-reads the duration and position and restarts the one-second
          // progress chain for the track that just started.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          default:
            break;
        }
        // The list is redrawn after each state change in this branch, so the rows can reflect the
        // new playback state of the current track.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED".equals(action)) {
        // Positions arriving before updatePlaybackUi has found the seek bar are ignored. The value
        // uses the same scale as the seek bar maximum, which updatePlaybackUi sets from
        // getDuration.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dev.app.mohamed.fo2ad.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty or missing text becomes the "no track" string. A non-empty text is blanked when
        // the service has stopped and a real title is already on screen, which matches what the
        // Stopped branch does.
        String text = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.NOW_PLAYING_TEXT");
        if (text == null ||
            text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.dev.app.mohamed.fo2ad.broadcast.ERROR".equals(action)) {
        // Error messages from the service replace the track title rather than showing as a toast,
        // and a missing message leaves the title alone.
        String message = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Receiver used to receive intents broadcast to indicate that a cache
   * service event has occurred.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receiver used to receive results of playlist management service calls.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Handles the playlist manager's replies to the load, expand and save requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The match is computed before the playlist field is replaced, because it asks whether the
        // service was playing the old playlist or had none at all. Only in that case is the new
        // playlist handed to the service further down.
        boolean matches = audioService != null &&
                          (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // The modes come from preferences rather than from the loaded file, so the user's latest
        // shuffle and repeat choice overrides whatever was saved with the playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio467745_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded playlist is saved straight back through the manager, with its modes
          // replaced from preferences.
          savePlaylist();
          if (matches) {
            audioService.setPlaylist(playlist);
            // startIndex is reset to 0 here, as at the activity's other points that hand a
            // playlist to the service.
            audioService.startIndex = 0;
          }
          updatePlaybackUi();
          // If the service is paused on this playlist, the time display starts blinking again
          // after the reload.
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the manager has no saved copy to deliver, the playlist is rebuilt from the resource
        // arrays, and a PLAYLIST_EXPANDED broadcast follows.
        expandPlaylist();
      } else if ("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Mirrors the LOADED branch but does not call savePlaylist, because expandPlaylist already
        // asks the manager to save after expanding.
        boolean matches = audioService != null &&
                          (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Audio467745_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (matches) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The refresh animation stops whether or not the manager returned an expanded playlist.
        stopRefreshAnimation();
      } else if ("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.broadcast.ERROR".equals(action)) {
        // When present, the status extra must name a PlaylistStatus constant. Only an expand
        // failure is acted on, and it stops the refresh animation that expandPlaylist started.
        String statusName = intent.getStringExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Asks the manager service to read the playlist saved in the JSON file, passing maxAgeMillisecs
   * through unchanged. PlaylistManagerReceiver handles the LOADED, NOT_LOADED and ERROR replies.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.action.LOAD", null, this,
                               Audio467745_PlaylistManager.class);
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467745_playlist.json");
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio467745_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Up navigation depends on the shared static ParentChecker and the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the system write-settings screen opened by requestWriteSettingsPermission.
   * If the permission is now held and a system-sound request is pending, the flow moves on to the
   * storage permission step. Otherwise the pending group and track are dropped, so a later
   * permission result cannot act on them.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 &&
            permissionTrackIndex != -1) {
          ensureStoragePermissionThenSet(permissionRequestCode, permissionTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The local playlist is handed to the service before each play, so the service plays
          // what this screen lists. Playback starts at the playlist's current index, or at 0 when
          // there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                     audioService.getClass());
          intent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this,
                                  audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
                                  audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service is playing this playlist, previous and next go to the service.
        // Otherwise only the local current index moves, and the list is redrawn to show it.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this,
                       audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this,
                       audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles: SEQUENTIAL turns it on, and SHUFFLE or any other mode turns it off.
        // Each change shows a toast.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        switch (shuffleMode) {
          case SEQUENTIAL:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                           getString(R.string.audio_shuffle_is_on));
            break;
          default:
          case SHUFFLE:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                           getString(R.string.audio_shuffle_is_off));
            break;
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
        // mode. An unknown mode changes nothing.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                          getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Builds the long-press menu for one row. Each item carries the row position as its item id and
   * its action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
   * onContextItemSelected reads both back. Nothing is added for an invalid position.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null &&
        playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only when hasPhone reports telephony, because setAsRingtone
      // refuses ringtones on devices without it.
      if (ringtoneEnabled &&
          hasPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches on the group id and uses the item id as the track index. Groups 1 to 4 and 6 match
   * this activity's context menu, and groups 11 to 19 act on caching and playback of one track. A
   * labelled break leaves the outer switch and reaches the final return true. A plain break inside
   * the inner switch reaches the analytics calls, which also return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An item id of -1 carries no track index, so the base class handles the item.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int itemType = item.getGroupId();
    if (itemType != 6) {
      outer:
      switch (itemType) {
        // Each system-sound group first needs write-settings access and then storage permission.
        // The group number is reused as the permission request code and as the input to the
        // RingtoneManager type mapping.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermissionThenSet(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId);
            }
            return true;
          }
          break;
        case 2:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermissionThenSet(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
            return true;
          }
          break;
        case 3:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermissionThenSet(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
            return true;
          }
          break;
        // Sharing sends plain text built by describeTrack through an ACTION_SEND chooser. A
        // missing playlist or item shows a toast, and the method then returns true without
        // starting anything.
        case 4:
          if (shareEnabled) {
            Intent share = null;
            if (playlist != null) {
              AudioItem shareItem = playlist.getItem(itemId);
              if (shareItem != null) {
                String str = describeTrack(shareItem);
                if (str.length() == 0) {
                  str = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, str);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
            if (share != null) {
              startActivity(share);
              return true;
            }
          }
          break;
        default:
          switch (itemType) {
            // Download with autoplay. A play intent for this track is built, carrying the playlist
            // id, the manager's action prefix, the title when non-empty and a pending load intent
            // for the saved playlist. It is wrapped in a PendingIntent and given to the cache
            // service as its autoplay intent.
            case 11:
              if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                // Only cacheable items whose source is not live are downloaded; other rows fall
                // through to the final return true.
                if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                  // Each PendingIntent gets a fresh request code from IdGenerator, so it is not
                  // matched to an earlier PendingIntent whose intent compares equal.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = trackItem.title;
                  Intent playIntent = new Intent("com.dev.app.mohamed.fo2ad.audio.action.PLAY",
                                                 null, this, AudioService.class);
                  playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                    playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_MANAGER_PREFIX",
                                      Audio467745_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio467745_PlaylistManager.createLoadIntent(this,
                                                                                   "Audio467745_playlist.json");
                  playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (autoplayIntent != null) {
                    // When the cache service is bound it is called directly. Otherwise the same
                    // request goes out as a DOWNLOAD intent that starts AudioCacheService.
                    if (cacheService != null) {
                      cacheService.download(trackItem.uri, false, true, autoplayIntent);
                      break;
                    }
                    Intent downloadIntent = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", trackItem.uri);
                    downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                    break;
                  }
                  // Reached only when no PendingIntent was produced for the play intent.
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
                }
              }
              break outer;
            // Queues a plain download with autoplay off, again only for cacheable, non-live items,
            // either directly or through a DOWNLOAD intent.
            case 12:
              if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                  if (cacheService != null) {
                    cacheService.queueDownload(trackItem.uri);
                    return true;
                  }
                  Intent downloadIntent = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD",
                                                     null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", trackItem.uri);
                  downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                  return true;
                }
              }
              break outer;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
              if (playlist != null && cacheService != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                  cacheService.cancelDownload(trackItem.uri);
                  return true;
                }
              }
              break outer;
            // Groups 14 and 15 both play the track at that row through playTrackAt.
            case 14:
            case 15:
              playTrackAt(itemId);
              break;
            // Pausing and stopping act only when the row is the current track of the playlist the
            // service is playing. Autoplay is switched off before the service command is sent.
            case 16:
              if (audioService != null && playlist != null
                  && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
              }
              break outer;
            case 17:
              if (audioService != null && playlist != null
                  && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
              }
              break outer;
            // Restarts a track from zero. For the service's current track it seeks to 0 and clears
            // the saved cache progress. For any other track it only clears the cache progress,
            // which needs the bound cache service. The list is redrawn when something was reset.
            case 18:
              if (audioService != null && playlist != null) {
                boolean reset = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                  }
                  reset = true;
                } else if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getUri(itemId), 0);
                  reset = true;
                }
                if (reset) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return true;
                  }
                }
              }
              break outer;
            // Deletes the cached copy, directly on the bound service or through a DELETE intent to
            // AudioCacheService.
            case 19:
              if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                  if (cacheService != null) {
                    cacheService.deleteCached(trackItem.uri);
                    return true;
                  }
                  Intent deleteIntent = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DELETE",
                                                   null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", trackItem.uri);
                  startService(deleteIntent);
                  return true;
                }
              }
              break outer;
            default:
              return super.onContextItemSelected(item);
          }
          // Reached after groups 11, 14 and 15 break out of the inner switch.
          getEventName();
          getActivityTitleForAnalytics();
          return true;
      }
    } else if (playlist != null) {
      // Group 6 remembers the track as pendingTrack and shows progress dialog 3; onPrepareDialog
      // then starts the metadata lookup for it.
      AudioItem trackItem = playlist.getItem(itemId);
      if (trackItem != null) {
        trackItem.source.isLive();
        pendingTrack = trackItem;
        showDialog(3);
      }
    }
    return true;
  }

  /**
   * Sets up views and listeners, restores the track-info and refresh state, and then decides where
   * the playlist comes from. The manager is not asked again while it is already loading or
   * expanding, so in that case only the refresh state is set up here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio467745_activity_title);
    // The control bar is inflated from a stub. setInflatedId(-1), which is View.NO_ID, keeps the
    // id from the inflated layout rather than overriding it.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
    // between them; the other buttons only need a listener.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    {
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null) {
        button.setOnClickListener(this);
      }
    }
    {
      ImageButton button = (ImageButton)findViewById(R.id.next);
      if (button != null) {
        button.setOnClickListener(this);
      }
    }
    {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
        button.setOnClickListener(this);
      }
    }
    {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null) {
        button.setOnClickListener(this);
      }
    }
    // The adapter is attached later by refreshPlaylistView, once a playlist exists.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // set when restoring a track info dialog or a pending track info request
    boolean playerStateChanged = false;
    // -1 marks an app name id that has not been resolved yet.
    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }
    // The bundle written by onSaveInstanceState restores the dialog text and scroll offset, any
    // pending lookup track, the title text and the refresh flags.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      playerStateChanged = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
      pendingTrack = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (pendingTrack != null) {
        playerStateChanged = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
      refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }
    Intent intent = getIntent();
    if (intent != null) {
      // The launching intent may name a track to auto-play, with -1 meaning none. The service
      // connection or refreshPlaylistView plays it and resets the field.
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
      intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
    }
    reloadOnStart = false;
    if (!Audio467745_PlaylistManager.isLoadingOrExpanding(this)) {
      // An expandable playlist goes through the manager. A fresh start accepts a saved copy up to
      // 86,400,000 ms old (24 × 60 × 60 × 1000, one day), while a restore that shows a track-info
      // dialog or has a pending lookup passes 0.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio467745_track_types, R.array.Audio467745_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        long maxAgeMillisecs = !showingTrackInfo && !playerStateChanged ? 86400000L : 0L;
        loadPlaylist(maxAgeMillisecs);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays, with the
        // stored modes, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio467745/playlist_895959_532887_467745";
        Playlist.PlaylistExpander tracks = expander.withResources(this,
                            R.array.Audio467745_track_files,
                            R.array.Audio467745_track_titles,
                            R.array.Audio467745_track_descriptions,
                            R.array.Audio467745_track_types);
        tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, expandability is recomputed only on a fresh start, because a
      // restore has already read it from the bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio467745_track_types, R.array.Audio467745_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio467745_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    {
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadInto(this, adLayout);
    }
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Passing -1 makes applyThemeColors take the icon color from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyThemeColors(-1);
  }

  /**
   * Creates the two managed dialogs. Dialog 2 shows track info through a view kept in
   * trackInfoView, and dialog 3 is the indeterminate progress shown during a lookup. The framework
   * caches each one until removeDialog, and onPrepareDialog fills it every time it is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface di, int whichButton) {
            // Closing the info dialog either way clears showingTrackInfo, so onSaveInstanceState
            // stops recording it for restoration.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.getting_track_info));
        pDialog.setIndeterminate(true);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            // Cancelling the progress dialog stops the background lookup and removes the dialog,
            // so the next request builds a fresh one.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });
        dialog = pDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The share action is pinned to the toolbar or removed. The refresh item is kept only when
   * refreshNeeded is set. If startRefreshAnimation ran before this menu existed, refreshAnimating
   * is still true and the animation starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater  = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadInto(this, adLayout);
  }

  @Override
  protected void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemHandled = false;
    switch (item.getItemId()) {
      // The scroll position is saved before expanding, because refreshPlaylistView scrolls back to
      // it once the expanded playlist arrives.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        itemHandled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // The repeat items count as handled only when a playlist exists; otherwise the base class
        // receives the item.
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          itemHandled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          itemHandled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          itemHandled = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        itemHandled = true;
        break;
      case R.id.share:
        {
          // The share text prefers the prepared service's now-playing text and appends the URI for
          // a stream. Without a prepared service it describes the playlist's current track. If
          // both give nothing, the message names the app.
          String message = "";
          if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 &&
                !nowPlaying.equals(getString(R.string.no_track))) {
              message = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null &&
                currentItem.isStream()) {
              if (message.length() > 0) {
                message += " ";
              }
              message += currentItem.uri;
            }
          } else if (playlist != null &&
                     playlist.getCurrentIndex() != -1) {
            message = describeTrack(playlist.getCurrentItem());
          }
          if (message.length() == 0) {
            message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
          }
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, message);
          startActivity(intent);
          itemHandled = true;
        }
        break;
      case R.id.stop:
        // Stop goes to the service only when it is connected, but the item counts as handled
        // either way.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        itemHandled = true;
        break;
    }
    if (!itemHandled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * A row tap plays that row; negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Each pause stores the list scroll position, the playback state name and the current index
    // through savePlaybackState.
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Fills the managed dialogs just before they appear. For dialog 3, this is also where the
   * background lookup starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Each metadata section has a heading, a divider line and a text view. All three are shown
        // when the field is non-empty and hidden together otherwise. The fields come from
        // fillTrackInfo or from the saved instance state.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                              trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null &&
              trackInfoArtist.length() > 0
            ) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null &&
              trackInfoAlbum.length() > 0
            ) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null &&
              trackInfoYear.length() > 0
            ) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null &&
              trackInfoShoutcast.length() > 0
            ) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null &&
              trackInfoDescription.length() > 0
            ) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll offset is applied in a posted runnable, after the text has been laid
                // out, so a non-zero offset restored after rotation can take effect.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      // Starts the lookup that dialog 3 waits for. A live source fetches metadata HTML unless its
      // URI equals lastBadHtml, in which case the info is shown at once with empty metadata. Other
      // sources either read an asset's file descriptor or fetch metadata from the URI.
      case 3:
        if (pendingTrack != null) {
          final AudioItem item = pendingTrack;
          if (item.source.isLive()) {
            if (isNewTrackInfo(item.uri)) {
              pendingTrack = item;
              MetadataHtmlTask task = new MetadataHtmlTask(new MetadataCallback(this, item));
              currentTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, TrackMetadata.empty());
            }
          } else {
            pendingTrack = item;
            Audio467745TrackInfoCallback trackInfoCallback = new Audio467745TrackInfoCallback(this, item);
            if (item.isAsset()) {
              AssetLoadTask task = new AssetLoadTask(trackInfoCallback);
              currentTask = task;
              try {
                // Asset paths are relative to the playlist folder: folder "music" with uri "a.mp3"
                // gives "music/a.mp3", while a null or empty folder leaves "a.mp3".
                String filename = item.uri;
                String assetFolder = playlist != null ? playlist.folder : null;
                String assetPath = assetFolder != null && !"".equals(assetFolder) ?
                                   assetFolder + "/" + filename : filename;
                // AssetManager.openFd throws an IOException for a missing asset and for one stored
                // compressed in the package; the catch below handles both.
                task.execute(getAssets().openFd(assetPath));
              } catch (IOException e) {
                e.printStackTrace();
                currentTask = null;
                pendingTrack = null;
                if (handler != null) {
                  // Posted instead of done directly, so that the dialog is not removed while it is
                  // still being prepared. The track is shown without lookup data.
                  handler.post(new Audio467745ShowTrackInfoTask(this, item));
                }
              }
            } else {
              MetadataFetchTask task = new MetadataFetchTask(trackInfoCallback);
              currentTask = task;
              task.execute(item.uri);
            }
          }
        } else {
          // With no pending track, such as after cancellation or a failed restore, the progress
          // dialog is removed right away and the lookup ends with nothing to show.
          if (handler != null) {
            handler.post(new UnableToGetInfoRunnable(this));
          }
        }
        break;
    }
  }

  /**
   * Checks the submenu entry that matches the stored mode. Any shuffle mode other than SEQUENTIAL
   * shows as on, and any repeat mode outside the listed three shows as off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    SubMenu sub = null;
    MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
    if (submenuItem != null) {
      sub = submenuItem.getSubMenu();
      if (sub != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        switch (mode) {
          case SEQUENTIAL:
            submenuItem = sub.findItem(R.id.shuffle_mode_off);
            break;
          default:
          case SHUFFLE:
            submenuItem = sub.findItem(R.id.shuffle_mode_on);
            break;
        }
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }
    submenuItem = menu.findItem(R.id.repeat_mode);
    if (submenuItem != null) {
      sub = submenuItem.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          default:
          case OFF:
            submenuItem = sub.findItem(R.id.repeat_mode_off);
            break;
          case ONE_TRACK:
            submenuItem = sub.findItem(R.id.repeat_mode_single);
            break;
          case ALL_TRACKS:
            submenuItem = sub.findItem(R.id.repeat_mode_all);
            break;
        }
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the menu groups that ensureStoragePermissionThenSet used, and the
   * track index was stored before the request. The pending pair is cleared after every result,
   * whether granted or not, and for every request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react on restart. An EXPANDED status expands again, a SAVED status
    // reloads the file with a one-day age limit, and any other status leaves the list as it is.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio467745_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillisecs = 86400000L;
        loadPlaylist(maxAgeMillisecs);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag is set while the activity is torn down for a configuration change, and the next
    // onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // A pending lookup track is saved so that after recreation onCreate can treat the restore as
    // an active lookup.
    if (pendingTrack != null) {
      savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
    }
    savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
    savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    // The dialog's scroll offset is read only while the dialog is showing. Otherwise the key is
    // not written and onCreate falls back to 0.
    if (showingTrackInfo &&
        trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshAnimating);
    savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
    savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding records that bindService has been called and not yet undone, so onStart binds
    // at most once until onStop unbinds.
    if (!serviceBound &&
        !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.dev.app.mohamed.fo2ad.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE starts AudioService if it is not running, so the connection callback can
      // arrive even when nothing is playing.
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // The cache service is bound on each start while cacheBound is false, and its connection
      // callback starts the cache sync task.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // A receiver is created and registered only after onStop has cleared the previous one, so each
    // receiver is registered at most once at a time.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED");
      filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED");
      filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED");
      filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // The control bar is reset at once, before the service connection reports back; with no
    // service yet it shows the no-track state.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable &&
        !Audio467745_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      // Cancelling lets the sync loop stop between items, because the loop checks isCancelled
      // before each one.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBinding) {
      // Unbinding depends on serviceBinding rather than serviceBound, so a bind that has not
      // connected yet is also undone.
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The cached title and seek-bar views are dropped, and setTrackTitle and updatePlaybackUi look
    // them up again.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
    // An rgb of -1 means no swatch color, so the control bar keeps its background. The body text
    // color is passed on, where -1 again selects the toolbar theme's text color.
    if (rgb != -1) {
      toolbarColor = rgb;
      LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (musicLayout != null) {
        musicLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(bodyTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Second step of setting a system sound. It records the group and track so the asynchronous
   * permission result can finish the job. It then sets the sound at once, or requests
   * WRITE_EXTERNAL_STORAGE with the group as the request code, showing the rationale dialog first
   * when the platform asks for one.
   */
  private void ensureStoragePermissionThenSet(final int ringtoneType, final int trackIndex) {
    permissionRequestCode = ringtoneType;
    permissionTrackIndex = trackIndex;
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                              switch (whichButton) {
                                // Only OK requests the permission; Cancel, any other button and
                                // dismissing the dialog drop the pending request.
                                case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Audio467745.this,
                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    permissionRequestCode);
                                  break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                  permissionRequestCode = -1;
                                  permissionTrackIndex = -1;
                                  break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                              permissionRequestCode = -1;
                              permissionTrackIndex = -1;
                            }
                          });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    } else {
      // With storage permission already held, the menu group is mapped to its RingtoneManager type
      // and the request finishes in this call.
      switch (ringtoneType) {
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        // Menu group 3 becomes RingtoneManager.TYPE_ALARM (4). Groups 1 and 2 equal
        // TYPE_RINGTONE and TYPE_NOTIFICATION.
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // The pending pair is cleared once setAsRingtone has run, so onActivityResult and
      // onRequestPermissionsResult cannot repeat it.
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  /**
   * A URI counts as new unless it equals lastBadHtml, and null never counts as new. lastBadHtml is
   * volatile, so a write from another thread is seen here.
   */
  private boolean isNewTrackInfo(String trackUri) {
    return (trackUri != null && !trackUri.equals(lastBadHtml));
  }

  /**
   * First step when settings cannot be written. It records the pending group and track and, on OK,
   * opens the system screen that grants this package write-settings access. That screen returns
   * with request code 50 to onActivityResult.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
    permissionRequestCode = ringtoneType;
    permissionTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                          switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:" + getPackageName()));
                              startActivityForResult(intent, 50);
                              break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                              permissionRequestCode = -1;
                              permissionTrackIndex = -1;
                              break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                          permissionRequestCode = -1;
                          permissionTrackIndex = -1;
                        }
                      });
  }

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener
                                ) {
    // The same click listener serves OK and Cancel, and tells them apart by the button argument;
    // back or outside taps go to cancelListener.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * A single Toast is created once and reused, so a new message updates the toast on screen
   * instead of queueing a second one. Null and empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null &&
        message.length() > 0
        ) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isPaused = false;
    // Pause shows and play hides only when isPlaying is true and the service is playing this
    // playlist; any other case shows play.
    isPaused = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPaused) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPaused) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setTrackTitle(String text) {
    // statusText mirrors the shown title. It is saved across recreation, and the receivers and
    // updatePlaybackUi compare it with the "no track" text.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True only when the service is connected, a playlist exists and Playlist.matches accepts the
    // service's playlist.
    return (audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist()));
  }

  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    // Below API 23 there is no runtime write-settings grant, so settings count as writable.
    if (Build.VERSION.SDK_INT >= 23) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  private boolean hasPhone() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A null TelephonyManager also counts as having a phone; only PHONE_TYPE_NONE makes this
    // false.
    return (manager == null ||
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private SharedPreferences getPrefs() {
    // The shuffle and repeat modes live in this named file. The list scroll position uses
    // getPreferences, which is private to this activity class.
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    return prefs;
  }

  /**
   * The inflated content of dialog 2, read by onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * The vertical scroll offset of the dialog text. It is saved across recreation and reset to 0
   * for each newly shown track.
   */
  int trackInfoScrollY;
  /**
   * Bundle keys shared by onSaveInstanceState and onCreate.
   */
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  private static final String STATUS_TEXT_KEY = "StatusText";
  /**
   * Intent extra keys read in onCreate from the launching intent.
   */
  private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
  private static final String FROM_NOTIFICATION_KEY = "fromNotification";
  private static final String SHARED_PREFERENCES_KEY = "com.dev.app.mohamed.fo2ad.AudioActivity";

  /**
   * Brings the cache state of every playlist item in line with the files on
   * disk and with the current playback state.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by the cache connection before execute; the background pass reads the activity's
     * playlist, services and file check through it.
     */
    Audio467745 activity;

    /**
     * Walks every playlist item that has a cache entry and brings its download flag in line with
     * the file on disk. With the audio service connected it also corrects playback marks: stale
     * PLAYING or STREAMING marks on other items become STOPPED, and the current item gets PLAYING,
     * STREAMING or PAUSED. Without the service only the download flags are checked. Returns
     * whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean itemsUpdated = false;
      if (playlist != null &&
          activity.cacheService != null) {
        // With caching disabled no file counts as present, so pinned items lose their downloaded
        // flag and unpinned downloaded ones go back to NONE.
        boolean verifyExist = CacheSettings.isCacheEnabled();
        boolean requeue = CacheSettings.isAutoDownload();
        if (activity.audioService != null) {
          boolean matchesPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is compared in place of the
          // service's current item.
          AudioItem currentItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int cnt = activity.playlist.size();
          for (int i = 0; i < cnt && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String itemUri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(itemUri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                // A pinned item keeps its downloaded flag only while caching is on and its file
                // exists.
                if (cacheItem.pinned) {
                  if (!(verifyExist && activity.cachedFileExists(cacheItem.path))) {
                    activity.cacheService.setItemDownloaded(itemUri, false);
                    itemsUpdated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (verifyExist && activity.cachedFileExists(cacheItem.path)) {
                    activity.cacheService.setItemDownloaded(itemUri, true);
                  } else {
                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                  itemsUpdated = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, items left QUEUED are queued again, skipping live and
                // non-cacheable ones.
                if (requeue &&
                    state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() &&
                      !item.source.isLive()) {
                    activity.cacheService.queueDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                            state == CacheItem.CacheState.STREAMING) &&
                           (!matchesPlaylist || !isCurrent)) {
                  activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                  itemsUpdated = true;
                }
              }
              // The current item's mark follows the player. When the player is neither playing nor
              // paused the item is left as it is.
              if (matchesPlaylist &&
                  isCurrent) {
                CacheItem.CacheState playState;
                if (activity.audioService.isPlaying()) {
                  playState = activity.audioService.isStreaming() ?
                              CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(itemUri, playState);
                itemsUpdated = true;
              }
            }
          }
        } else {
          // Service-less pass: only pinned items and DOWNLOADED items are checked against the
          // disk, with the same rules as above.
          int cnt = activity.playlist.size();
          for (int i = 0; i < cnt && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String itemUri = item.uri;
              if (activity.cacheService.hasItem(itemUri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                if (cacheItem.pinned) {
                  if (verifyExist && activity.cachedFileExists(cacheItem.path)) {
                    continue;
                  }
                  activity.cacheService.setItemDownloaded(itemUri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (verifyExist && activity.cachedFileExists(cacheItem.path)) {
                    activity.cacheService.setItemDownloaded(itemUri, true);
                  } else {
                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                }
                itemsUpdated = true;
              }
            }
          }
        }
      }
      return new Boolean(itemsUpdated);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // onPostExecute runs on the main thread. The list is redrawn only when the pass changed
      // something and the task was not cancelled.
      Boolean updatedItems = (Boolean)result;
      if (!isCancelled() && updatedItems && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private CacheSyncTask cacheSyncTask;

  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The track whose info is being fetched, non-null from the menu choice until showTrackInfo or a
   * cancel clears it.
   */
  AudioItem pendingTrack;

  /**
   * The running lookup; the progress dialog's cancel and onDestroy cancel it.
   */
  MetadataLoader currentTask;

  /**
   * A URI that isNewTrackInfo compares against to skip fetching HTML again for a live source; it
   * is saved with the instance state.
   */
  volatile String lastBadHtml;

  /**
   * Whether the playlist comes from the manager rather than being built directly; it is saved with
   * the instance state.
   */
  private boolean playlistExpandable;
  /**
   * When true, the service connection or refreshPlaylistView plays track 0 once. onCreate sets it
   * false.
   */
  private boolean reloadOnStart;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh toolbar item, held only when refreshNeeded kept it in the menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a requested refresh animation until the menu item exists, and is saved across
   * recreation.
   */
  private boolean refreshAnimating;
  private boolean refreshNeeded;

  /**
   * True while info dialog 2 is up, so onSaveInstanceState records its scroll offset and onCreate
   * knows to restore it.
   */
  boolean showingTrackInfo;

  /**
   * The playlist this screen lists. It can be replaced by the service's own instance when the two
   * match, or by one the manager delivers.
   */
  private Playlist playlist;

  private AudioCacheApi cacheApi;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private LocalBroadcastManager broadcastManager;
  private String statusText;

  /**
   * The app name resource id, resolved once in onCreate and used for share text.
   */
  int appNameId = -1;

  private int toolbarColor;

  /**
   * The pending system-sound request across the permission round-trips; -1 means none.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;

  private Toast toast = null;
  /**
   * ARGB colors with alpha 0xdf (223 of 255, about 87% opaque) white, used until applyThemeColors
   * sets theme colors.
   */
  private int activeIconColor = 0xdfffffff;
  private int inactiveIconColor = 0xdfffffff;

  /**
   * serviceBound is set by the connection callback, while serviceBinding is set when bindService
   * is called.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;

  /**
   * Feature switches for the context menu entries and the toolbar share action.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;

  /**
   * The blink phase; each blinker tick shows or hides the time text and then flips this flag.
   */
  private boolean indicatorVisible = false;

  /**
   * Created during activity construction on the main thread, so runnables posted here run on the
   * UI thread.
   */
  private final Handler handler = new Handler();
  private AudioService audioService;
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private int lastRotation = -1;

  /**
   * The track requested by the launching intent, or -1 once played or absent.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
      // The binder exposes the service object through serviceReference, so its methods are called
      // directly on this thread.
      audioService = (AudioService)(((ServiceBinder)iBinder).serviceReference.get());
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // Whichever side already holds a playlist decides. A non-empty service playlist that matches
      // replaces the local one, so the list follows the service's instance. An empty or missing
      // service playlist receives the local one. A non-matching service playlist is left alone.
      if (playlist != null &&
          audioService != null) {
        Playlist tmp = audioService.getPlaylist();
        if (tmp != null &&
            tmp.size() != 0) {
          if (playlist.matches(tmp)) {
            playlist = tmp;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(tmp);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A track named by the launching intent plays once; otherwise reloadOnStart plays track 0.
        // Both are reset so a reconnection does not play again.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          reloadOnStart = false;
        } else if (reloadOnStart) {
          playTrackAt(0);
          reloadOnStart = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
      cacheService = (AudioCacheService)(((ServiceBinder)iBinder).serviceReference.get());
      cacheBound = true;
      // The shared cache file is selected and the old per-screen file is merged into it before the
      // sync task reads any cache items.
      cacheService.setCurrentFilename("audio_cache.dat");
      cacheService.mergeAndDelete("Audio467745_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio467745.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheApi = null;
    }
  };
  // toggles the current time display while playback is paused
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      // Runs only after the time view has been looked up.
      if (currentTimeView != null) {
        if (indicatorVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        indicatorVisible = !indicatorVisible;
      }
    }
  });
  /**
   * Polls the service position once a second while it plays, rescheduling itself on the seek bar's
   * message queue.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 shows 0:00 as the time.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // When playback stops or pauses the chain ends, and updatePlaybackUi starts it again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Registered in onStart for SetRingtoneService's result broadcasts; both actions are accepted
   * and need no further handling.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private static String getEventName() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name for the toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int resId = 0;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * source is not live and, for ringtones, that the device has a phone. The first failed check
   * shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
   * type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    String extStorageState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage,
                               getRingtoneTypeName(ringtoneType)
                              ),
                     Toast.LENGTH_LONG
                    ).show();
      return;
    } else {
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream,
                                     getRingtoneTypeName(ringtoneType)
                                    ),
                           Toast.LENGTH_LONG
                          ).show();
            return;
          } else {
            if (!hasPhone() &&
                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                             R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG
                            ).show();
            } else {
              Intent svc = new Intent(this, SetRingtoneService.class);
              svc.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_ITEM", item);
              svc.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              svc.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(svc);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  private void playTrackAt(int index) {
    if (playlist != null) {
      // The playlist's current index moves even when playback cannot start, for example while the
      // service is not connected yet.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // Playback needs an adapter row at that index and a connected service.
    if ((adapter != null ? adapter.getItem(index) : null) != null &&
        audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", index);
      startService(intent);
      // The title view is dropped so the next setTrackTitle looks it up again.
      titleView = null;
      // Without a live connection the play intent doubles as the bind intent, and the connection
      // callback then refreshes the UI.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.action.SAVE", null, this,
                               Audio467745_PlaylistManager.class);
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467745_playlist.json");
    // The playlist reaches the manager through its static setter before the SAVE intent goes out;
    // the intent itself carries only the file name.
    Audio467745_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * With -1 the active color is the toolbar theme's text color; it is left unchanged when that
   * theme attribute is missing. Any other value is used directly. The inactive color is the
   * theme's secondary text color derived from the active one, or the active color itself when the
   * attribute is missing.
   */
  private void applyThemeColors(int bodyTextColor) {
    int color = bodyTextColor;
    if (color == -1) {
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        activeIconColor = color;
      }
    } else {
      activeIconColor = color;
    }
    inactiveIconColor = activeIconColor;
    int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeIconColor);
    }
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleTextView = (TextView)findViewById(R.id.track_title);
    if (titleTextView != null) {
      titleTextView.setTextColor(activeIconColor);
    }
    TextView timeTextView = (TextView)findViewById(R.id.time_current);
    if (timeTextView != null) {
      timeTextView.setTextColor(activeIconColor);
    }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    // The shuffle and repeat buttons start in the inactive color, and updateShuffleIndicator and
    // updateRepeatIndicator then color them per mode.
    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTextView = (TextView)findViewById(R.id.time_total);
    if (totalTextView != null) {
      totalTextView.setTextColor(activeIconColor);
    }
  }

  /**
   * Expands the refresh item's action view. When no menu item exists yet, refreshAnimating stays
   * true so onCreateOptionsMenu can start it later.
   */
  private void startRefreshAnimation() {
    boolean needsAnimating = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      needsAnimating = false;
    }
    refreshAnimating = needsAnimating;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  /**
   * Attaches an adapter on the first call and afterwards swaps in the current playlist. The list
   * then scrolls to the row saved by savePlaybackState, defaulting to row 0.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
                                                  this,
                                                  this,
                                                  playlist,
                                                  R.layout.audio_list_row_audio467745));
    } else {
      PlaylistAdapter tmp = (PlaylistAdapter)recyclerView.getAdapter();
      if (tmp != null) {
        tmp.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt(LIST_INDEX_KEY, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if (playlist != null &&
        audioService != null) {
      // With a connected service, an auto-play track, or failing that reloadOnStart, can start
      // playback once the list is ready; autoPlayTrack is reset afterwards.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        // This reads as isStopped() || (isPaused() && !samePlaylist): auto-play starts while the
        // service is stopped, or while it is paused on another playlist.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without reloadOnStart the method ends here and plays nothing.
        if (!reloadOnStart) {
          return;
        }
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
      }
      reloadOnStart = false;
    }
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row is stored, with NO_POSITION becoming 0. commit writes the file
      // synchronously before returning.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX_KEY, index);
          if (playlist != null) {
            editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void updatePlaybackUi() {
    // The seek bar is looked up on each call, because onStop clears the cached field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null &&
          isPlayingThisPlaylist()
          ) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // The service title replaces only a missing title view, a missing title or the "no
          // track" placeholder, so a message the receiver has already shown stays.
          if (titleView == null ||
              statusText == null ||
              statusText.equals(getString(R.string.no_track))
              ) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTimeText(TimeFormatter.format(totalTime));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A fresh listener is attached on each call. It seeks only on user drags, and only while
        // the service is playing this playlist, although the time text follows the drag either
        // way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser &&
                audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // With no matching service the bar resets to the no-track state: seeking disabled, both
        // times at 0:00 and blinking stopped.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    if (blinker != null) {
      // Nothing happens before the time view has been looked up. Stopping makes the time visible
      // again so it is not left hidden in mid-blink.
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Builds share text for one item. Title "Song" with artist "A" and year "1999" gives "Song (A,
   * 1999)", and album "B" alone gives "Song (B)". A stream appends a space and its URI. Without a
   * title the URI alone is used. The result always goes through the listening_to format string.
   */
  private String describeTrack(AudioItem item) {
    String str = "";
    if (item != null) {
      String title = item.title;
      if (title != null &&
          title.length() > 0
          ) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist ||
            hasAlbum ||
            hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (item.isStream()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        str = title;
      } else {
        if (item.uri != null &&
            item.uri.length() > 0) {
          str = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, str);
  }

  /**
   * With real metadata the title becomes the item title, two line separators and the stream title.
   * A five-line status block lists online or offline, current and unique listeners, peak, maximum
   * and bitrate. Artist, album and year are cleared, so onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcastInfo;
    // The check against TrackMetadata.empty() is a reference comparison.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
                       item.title + separator + separator + metadata.getStreamTitle() : item.title;
      shoutcastInfo = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                                                 : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called when a lookup finishes. It clears the task and the pending track at once, then, on the
   * main handler, swaps progress dialog 3 for info dialog 2 with the scroll offset back at the
   * top.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    currentTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewTrackInfo(item.uri);
        }
      });
    }
  }

  // The track-info helpers' steps, as showTrackInfo takes them: the lookup is over ...
  void dismissDownloadingTrackInfoDialog() {
    currentTask = null;
  }

  // ... and no track is pending ...
  void hideRefreshButton() {
    pendingTrack = null;
  }

  // ... and the new text starts at its top.
  void setTrackInfoText() {
    trackInfoScrollY = 0;
  }

  // Hands the given playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.reset();
        // At both call sites the field already holds newPlaylist. When the service's playlist
        // differs and does not match, the method returns without handing anything over.
        if (!current.isEqualTo(playlist)) {
          if (!current.matches(newPlaylist)) {
            return;
          }
          // The service playlist's index is kept while it still points at the service's current
          // item. Otherwise that item is looked up in the new playlist, first with indexOf and
          // then by URI, and an index that is not valid leaves the selection alone.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's playback state before the hand-over.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private boolean cachedFileExists(String path) {
    // The stored path is resolved through getCachePath. A null or empty path, or an unbound cache
    // service, counts as missing.
    return cacheService != null && path != null && path.length() > 0 &&
           new File(cacheService.getCachePath(path)).exists();
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      // SEQUENTIAL shows the plain icon in the inactive color and SHUFFLE uses the active color.
      // Any other mode is dimmed and returns early.
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveIconColor;
          break;
        case SHUFFLE:
          color = activeIconColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the local playlist, shuffling it at once when turned on. It then applies
   * it to the service's playlist, shuffling that too unless sameAs reports it matches the local
   * one. Finally it stores the mode and shows the optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? !servicePlaylist.sameAs(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      // ONE_TRACK swaps in the repeat-one icon. OFF is dimmed, and ONE_TRACK and ALL_TRACKS use
      // the active color.
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveIconColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeIconColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          color = activeIconColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service, the local playlist and preferences, then updates the icon and
   * shows the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Keys in the activity-private preferences written by savePlaybackState.
   */
  private static final String LIST_INDEX_KEY = "listIndex";

  private static final String CURRENT_TRACK_KEY = "currentTrack";

  private static final String PLAYER_STATE_KEY = "playerState";

  private static boolean defaultFlag = true;

  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

  /**
   * The stored name wins, defaulting to OFF, and valueOf throws for a name that is not a
   * RepeatMode constant. The playlist, service and OFF fallbacks apply only when no preferences
   * object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode: the stored name wins, defaulting to SEQUENTIAL, and the
   * playlist, service and SEQUENTIAL fallbacks apply only without a preferences object.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

  /**
   * Publishes a playlist built from the key and the current modes, without track resources, as the
   * manager's current playlist. It then sends the four resource array ids with
   * SAVE_AFTER_EXPANDING set. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR
   * reply.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467745.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Audio467745_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio467745/playlist_895959_532887_467745";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio467745_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467745_track_files);
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467745_track_titles);
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467745_track_descriptions);
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467745_track_types);
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467745_playlist.json");
    intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The refresh animation starts after the request is sent; the receiver's EXPANDED and
    // ERROR_EXPANDING branches stop it.
    startRefreshAnimation();
  }

 }

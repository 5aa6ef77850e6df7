/*
 * Lists a fixed set of audio tracks and controls their playback through a bound audio service, a
 * bound cache service and a playlist manager service. In onCreate the playlist is either built at
 * once from resource arrays or requested from the playlist manager, which answers with local
 * broadcasts that replace the shared playlist field. onStart binds both services and registers
 * three receivers. When the audio service connects, the activity either adopts the service's
 * matching playlist or hands its own over, then plays any requested track. The control bar, seek
 * bar, shuffle and repeat indicators and both menus all read and write that playlist and the
 * persisted shuffle and repeat modes, while a background task brings each track's cache record up
 * to date; onStop saves, unbinds and unregisters in reverse.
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
 * Implements View.OnClickListener for the control-bar buttons and the adapter's click and
 * long-click callbacks for playlist rows. Every user action therefore funnels into onClick,
 * onItemClick, or the row-indexed onCreateContextMenu and onContextItemSelected.
 */
public class Audio467760 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

    // Request codes for saving to external storage
    private static final int STORAGE_REQUEST_RINGTONE = 1;
    /**
     * Each STORAGE_REQUEST_* value is used twice. It is the request code handed to
     * ActivityCompat.requestPermissions and matched in onRequestPermissionsResult, and it is the
     * selector in requestStorageForRingtone that picks the RingtoneManager type, so the three
     * values must stay distinct.
     */
    private static final int STORAGE_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult compares against it to
     * resume the ringtone flow once the user comes back.
     */
    private static final int INTENT_WRITE_SETTINGS = 50;
    /**
     * Dialog ids live in a separate space from permission request codes, so sharing the value 2
     * with STORAGE_REQUEST_NOTIFICATION causes no clash; onCreateDialog and onPrepareDialog switch
     * on these ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these group ids and uses the playlist row index as
     * its item id. onContextItemSelected switches on the group and reads the row back from
     * getItemId.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 drive the cache service (download, queue, cancel, delete) and the transport
     * (select, play, pause, stop, rewind). A group not listed in onContextItemSelected's switch
     * falls through to the superclass.
     */
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_REQUEST = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_STOP_DOWNLOAD_REQUEST = 13;
    private static final int CONTEXT_MENU_GROUP_TRACK_SELECT = 14;
    private static final int CONTEXT_MENU_GROUP_TRACK_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_TRACK_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_TRACK_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_TRACK_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE_FILE = 19;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Seeds the five menu-enabled flags below; with true, the ringtone, notification, alarm and
     * share entries and the share action all start enabled.
     */
    private static boolean defaultEnabled = true;

    /**
     * Stays -1 until onCreate resolves it through AppInfo; both share paths use it to put the app
     * name into their fallback message.
     */
    int appNameId = -1; // Set this during onCreate
    // Visible UI state that we save during rotates
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState only while the
     * dialog is showing, reapplied by onPrepareDialog through a post, and reset to 0 by
     * showTrackInfo for new content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up. It is parcelled on save so a recreated activity
     * can restart the lookup when the progress dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    MetadataLoader infoTask;
    /**
     * Volatile, so a value written on one thread is visible to others; isNewHtml compares a stream
     * address against it to decide whether an HTML metadata lookup is started.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Pending ringtone request. The code is a STORAGE_REQUEST_* value and the type is the playlist
     * row index passed from onContextItemSelected; -1 in either field means nothing is pending.
     * They survive the round trip through the write-settings screen or the permission prompt and
     * are reset to -1 on every exit path.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    // Some saved UI state
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started as soon as both the playlist and the service are present, and
     * the flag is then cleared. A pending autoPlayTrack takes precedence over it.
     */
    private boolean needsPlaylistLoad;
    /**
     * Set true when the framework asks for a non-configuration instance, and false again in
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * Null until onCreateOptionsMenu runs, and kept null when the refresh action is removed. While
     * it is null, showRefreshButton and hideRefreshButton leave the menu untouched.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved across rotation.
     */
    private boolean progressRunning;
    /**
     * True only for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean needRefreshAction;
    // The playlist for this activity
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi metadataTask;
    // Audio Services
    private AudioService audioService;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each receiver field doubles as a registered flag. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field, so no receiver is registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started after the cache service connects, and cancelled in onStop together with the
     * unbinding.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    // Miscellaneous
    private Toast toast = null;
    // Toolbar specific colors
    private int toolbarColor;
    /**
     * Starting colour for the controls until applyThemeColors replaces both values from the theme
     * or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    // Layout
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // State
    private boolean serviceBound = false;
    /**
     * serviceBinding marks that bindService has been called, and it is what onStop checks before
     * unbinding. serviceBound only becomes true once onServiceConnected runs. onStart and
     * playTrackAt consult them to avoid a second bind.
     */
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private boolean shareOptionEnabled = defaultEnabled;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * rotation and compared with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible, so the elapsed time
     * flashes while playback is paused; blinkVisible holds the state for the next tick.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread. Runnables posted to it from lookup callbacks
     * therefore run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. Whichever of
     * onServiceConnected or refreshList first has both the playlist and the service plays it once
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Handles the audio service binding. On connection it refreshes the controls, syncs the
     * playlist between the two sides and starts any requested playback.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Relies on the binder being the in-process ServiceBinder, whose serviceReference
            // yields the service object itself.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first, so they reflect what the service is already doing
            // before any playlist is swapped.
            updateProgressBar();

            // A service paused on our playlist restarts the flashing time display, which a freshly
            // created activity would otherwise lack.
            if ((audioService != null) && (isServicePlaying())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Share the playlist with the audio service: either take over the one it is
            // running (if it is the same playlist) or hand ours to it.
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    // matches is the test for adopting the service copy. The adapter is then
                    // pointed at that same object, so the rows show its current index and state.
                    if (playlist.matches(svcPlaylist)) {
                        // They are the same so take their state since it was the last one.
                        playlist = svcPlaylist;
                        // A zero start index and auto-play off keep the service from jumping to a
                        // track merely because the activity reconnected.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Playlist changed so refresh the list
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    // Audio service is not playing anything so share ours with it.
                    audioService.setPlaylist(playlist);
                    // Reached only when the service playlist is null or empty. A non-empty service
                    // playlist that does not match ours is left untouched here.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Play a requested track now that the service is available.
                if (autoPlayTrack >= 0) {
                    // Example: launched with AutoPlayTrack 3 and the playlist present, track 3 is
                    // played when the service connects. autoPlayTrack becomes -1 and
                    // needsPlaylistLoad is cleared too, so track 0 is not started afterwards.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistLoad = false;
                }
                else if (needsPlaylistLoad) {
                    playTrackAt(0);
                    needsPlaylistLoad = false;
                }
            }

            // The indicators read the persisted modes rather than the service's modes, so they
            // show what the user last chose.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Same in-process binder pattern as the audio service.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file name is set before the per-activity file is merged into it and
            // deleted, and the sync task is started only after both calls.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio467760_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and both service fields directly through this
            // reference.
            cacheSyncTask.activity = Audio467760.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataTask = null;
        }
    };
    /**
     * Self-rescheduling ticker. Each run copies the service position into the seek bar and time
     * label, then posts itself again one second later while the service reports playing, so the
     * chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // if still playing re-attach progress updater to run again in 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the string audio_event from its two literals.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * False for a null address. Otherwise true, unless the address equals lastBadHtml; in that
     * case onPrepareDialog shows empty metadata instead of fetching.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Only the SHUFFLE case keeps the current drawable; every other mode resets it to the plain
     * shuffle icon. The colour filter applied after the switch is the one the button ends up with.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            ib.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives, in order: the activity's playlist, the service's
     * playlist, the indicator, the PLAYLIST_MODE preference read by getShuffleMode, and finally an
     * optional toast. A null or empty msg shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling reorders our playlist, so the adapter must redraw every row.
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (audioService != null) {
            Playlist asPlaylist = audioService.getPlaylist();
            if (asPlaylist != null) {
                asPlaylist.shuffleMode = mode;
                // only if service playlist is a separate playlist from ours do we shuffle
                if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!asPlaylist.sameAs(playlist)))) {
                    asPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name, so getShuffleMode can parse it back with valueOf. A stored
                // name that no longer names a constant would make that parse throw.
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the value is on disk when
                // the method goes on.
                edit.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF and the default show the plain repeat icon in the inactive colour. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active colour. The default branch
     * applies its own inactive filter and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    ib.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same sequence as setPlaylistMode, applied to the repeat mode: service first, then our
     * playlist, the indicator, the REPEAT_MODE preference and an optional toast. There is no
     * reshuffling step.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The same listener receives both the OK and the Cancel presses and tells them apart by its
     * which argument. The cancel listener covers back presses and taps outside the dialog, which
     * press no button.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cb);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Below Android 6.0 there is no per-app write-settings grant, so the check passes. From 6.0
     * on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remembers which ringtone type and row were requested, then offers to open the system screen.
     * Only OK leaves the fields set, so onActivityResult can continue; Cancel, any other button
     * and a dismissal reset both to -1.
     */
    private void requestWriteSettings(final int which, final int type) {
        permissionRequestCode = which;
        permissionRequestType = type;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user grant the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, INTENT_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Second stage of setting a sound. With storage permission already granted, it calls
     * setAsRingtone at once and clears the pending fields. Otherwise it asks for the permission,
     * first through an explanatory dialog when the system says a rationale should be shown, and
     * the answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStorageForRingtone(final int which, final int type) {
        permissionRequestCode = which;
        permissionRequestType = type;
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio467760.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // Example: which is STORAGE_REQUEST_ALARM and type is row 4, so setAsRingtone(4,
            // RingtoneManager.TYPE_ALARM) runs. An unknown which does nothing, but the fields are
            // still cleared.
            switch (which) {
                case STORAGE_REQUEST_RINGTONE:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_REQUEST_NOTIFICATION:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_REQUEST_ALARM:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;

        }
    }

    /**
     * Resumes the ringtone flow after the system permission prompt. An empty grantResults array,
     * which is what an interrupted request returns, counts as denied. The row comes from
     * permissionRequestType because the callback carries only the code. Both fields are cleared
     * afterwards in every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case STORAGE_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case STORAGE_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case STORAGE_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * On return from the write-settings screen, resultCode is not consulted; the grant is checked
     * through canWriteSettings. If it is granted and a request is still pending, the storage stage
     * runs with the saved code and row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INTENT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionRequestType != -1)) {
                    requestStorageForRingtone(permissionRequestCode, permissionRequestType);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A defColor of -1 means taking the text colour of the toolbar theme; any other value is used
     * as is. The inactive colour is the theme's secondary text colour derived from the active one,
     * or the active colour itself when no toolbar theme exists. The transport buttons and time
     * labels take the active colour, and the two indicators take the inactive one until their
     * update methods recolour them by mode.
     */
    private void applyThemeColors(final int defColor) {
        if (defColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // When the theme has no toolbar attribute, activeColor keeps whatever value it had
            // before.
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            activeColor = defColor;
        }

        inactiveColor = activeColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String resultType = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resultType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resultType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                resultType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return resultType;
    }

    /**
     * which is the playlist row and type the RingtoneManager type. The checks run in order:
     * storage mounted, playlist present, row valid, not a live stream, and for TYPE_RINGTONE a
     * phone radio present; each failure shows a long toast. On success the work goes to
     * SetRingtoneService with the item, the playlist folder and the type, and its outcome comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int which, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!isPhoneCapable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fixed named file holding PLAYLIST_MODE and REPEAT_MODE. The list position and playback state
     * go to getPreferences instead, which is a different file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.mohamed.fo2ad.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, so refreshList can scroll back to it; -1, meaning no row
     * is fully visible, is stored as 0. With a playlist it also stores the playback state name and
     * the current index. Nothing is written while layoutManager is null.
     */
    private void savePlaybackState() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching ours, whatever its playback state,
     * including paused or stopped. Callers use it to decide whether commands and broadcasts
     * concern this screen.
     */
    private boolean isServicePlaying() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The view is looked up lazily and cached. playTrackAt and onStop null the cache, so the next
     * call finds the view again.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker only once the time view exists, then forces the view visible, so a flash
     * stopped mid-cycle does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lazily finds and caches the view; text set before the controls exist is dropped.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * A device without a TelephonyManager is treated as phone capable; otherwise any phone type
     * other than PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Moves our current index first. Then, if the adapter has an item at index and the service is
     * connected, it hands the service our playlist and sends the play action for that index. With
     * no service yet nothing is sent, which is why autoPlayTrack waits for onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", index);
                // The play command travels by startService, not by the binding, so playback can
                // continue after onStop unbinds.
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // When not bound, the same intent is used to bind; otherwise the controls are
                // refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateProgressBar();
                }
            }
        }
    }

    /**
     * Builds the adapter on the first call and afterwards only swaps its playlist, then scrolls to
     * the row saved by savePlaybackState. With a service present, a requested or initial track is
     * started only if the service is stopped, or paused on a different playlist, so a track of
     * ours the service already holds is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467760));
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.matches(audioService.getPlaylist());

                // Example: autoPlayTrack is 3 while the service is paused on this same playlist.
                // isSame is true, so nothing plays, but autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || ((audioService.isPaused()) && (!isSame))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (needsPlaylistLoad) {
                boolean isSame = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || ((audioService.isPaused()) && (!isSame))) {
                    playTrackAt(0);
                }
            }
            else {
                // Neither autoplay request is pending, so needsPlaylistLoad needs no clearing.
                return;
            }
            needsPlaylistLoad = false;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The starting
     * playlist, carrying the current shuffle and repeat modes and this class as owner, goes
     * through the manager's static setter, while the intent carries only the array ids, the file
     * name and SAVE_AFTER_EXPANDING. The refresh spinner stays up until PLAYLIST_EXPANDED or an
     * expansion error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467760_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio467760/playlist_895959_532887_467760";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio467760_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467760_track_files);
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467760_track_titles);
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467760_track_descriptions);
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467760_track_types);
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467760_playlist.json");
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Reads PLAYLIST_MODE, with SEQUENTIAL as the default. The playlist, service and SEQUENTIAL
     * fallbacks are reached only when no preferences object is returned. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Finds the seek bar again on each call, since onStop drops it. When the service holds our
     * playlist, the bar is enabled and, once the service is prepared, filled from its duration and
     * position; the title is taken from the service if it is blank, and progressUpdater is
     * scheduled while playing. Otherwise every control is reset to its idle look and the list is
     * redrawn.
     */
    private void updateProgressBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isServicePlaying())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title view is cached, no
                    // status is known, or no_track is showing, so other text already on screen is
                    // kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        String s = audioService.getNowPlayingText();
                        setTrackTitle(s);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // position is reused for the duration; -1 means unknown and shows 0:00.
                    position = audioService.getDuration();
                    String s = "0:00";
                    if (position != -1) {
                        s = TimeFormatter.format(position);
                    }
                    setTotalTime(s);
                    // if still playing re-attach progress updater to run again in 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on every call. Only the user's own moves seek the
                // service, because progress set from code, by the updater and the broadcasts,
                // arrives with fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isServicePlaying()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the thumb even when the service holds another
                            // playlist, though only a matching playlist is seeked.
                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play hands our playlist to the service and sends the current index, or 0 without a playlist,
     * with player type 0. Prev and next go through the service only when it holds our playlist;
     * otherwise they just move our current index and redraw the list without playing. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isServicePlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio467760.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isServicePlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio467760.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds our playlist; play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = false;
        if (isPlaying) {
            if (isServicePlaying()) {
                visible = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every entry's item id is the row index, which onContextItemSelected reads back. An invalid
     * row gets no entries at all. A null item gets a generic header and no track-info entry, and
     * the ringtone entry also requires a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((ringtoneMenuEnabled) && (isPhoneCapable())) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter and asks the manager to
     * write the JSON file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.action.SAVE", null, Audio467760.this, Audio467760_PlaylistManager.class);
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467760_playlist.json");
        Audio467760_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Adopts the audio service's current track and state into a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist first, so isEqualTo compares the service
        // copy with that same new list. When they differ, the service copy must match the new one,
        // or the method returns without handing it over. The service's current index is kept only
        // if its item is the one the service is playing; otherwise that item is looked up in the
        // new list by identity, then by URI.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist asPlaylist = audioService.getPlaylist();
            if (asPlaylist != null) {
                Playlist.reset();
                if (!asPlaylist.isEqualTo(playlist)) {
                    if (!asPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentPosition = asPlaylist.getCurrentIndex();
                    // If the current position is not what the audio service is playing then match its content
                    if ((currentPosition == -1) || (!AudioItem.areSame(asPlaylist.getItem(currentPosition), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentPosition = newPlaylist.indexOf(audioItem);
                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // The playback state is copied whenever the service had a playlist, and the new
                // list is handed to the service even when it had none.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * An item id of -1 marks an entry without a row and goes to the superclass, as does any
     * unknown group. Every group handled here returns true, whether or not its action could run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            Intent intent = null;
            switch (group) {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(position);
                        if (info != null) {
                            info.source.isLive();
                            pendingItem = info;
                            // showDialog creates the dialog once but prepares it on every show,
                            // and onPrepareDialog is where the lookup for pendingItem starts.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Two stages: the write-settings grant is checked first, and only with it
                        // does the storage permission stage run. Without it, the settings screen
                        // is offered and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            requestStorageForRingtone(STORAGE_REQUEST_RINGTONE, position);
                        }
                        else {
                            requestWriteSettings(STORAGE_REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(STORAGE_REQUEST_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettings(STORAGE_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(STORAGE_REQUEST_ALARM, position);
                        }
                        else {
                            requestWriteSettings(STORAGE_REQUEST_ALARM, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        String msg = "";
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                // describeTrack already wraps the text in the listening_to string.
                                msg = describeTrack(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Downloads the track and plays it when the download finishes. The play command is
                // built as a PendingIntent carrying the row, player type 0, the playlist id, the
                // manager prefix, the title, and a nested PendingIntent that reloads the saved
                // playlist file. Each PendingIntent gets its own IdGenerator code, since one with
                // an equal intent and the same code would be reused. The cache service is called
                // directly when bound; otherwise it is started with a DOWNLOAD intent.
                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive())) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dev.app.mohamed.fo2ad.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_MANAGER_PREFIX", Audio467760_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio467760_PlaylistManager.createLoadIntent(this, "Audio467760_playlist.json");
                            playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without playing it; the item must be cacheable and not a live
                // stream.
                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_REQUEST:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling works only through the bound service; without it nothing happens.
                case CONTEXT_MENU_GROUP_CACHE_STOP_DOWNLOAD_REQUEST:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_SELECT:
                case CONTEXT_MENU_GROUP_TRACK_PLAY:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when the service holds our playlist and the chosen row is our
                // current track, so a pause chosen on another row does nothing.
                case CONTEXT_MENU_GROUP_TRACK_PAUSE:
                    if (audioService != null) {
                        boolean canIssueCommand = (playlist != null);
                        if (canIssueCommand) {
                            canIssueCommand = playlist.matches(audioService.getPlaylist());
                        }
                        if (canIssueCommand) {
                            canIssueCommand = playlist.isCurrentIndex(position);
                        }
                        if (canIssueCommand) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_STOP:
                    if (audioService != null) {
                        boolean canIssueCommand = (playlist != null);
                        if (canIssueCommand) {
                            canIssueCommand = playlist.matches(audioService.getPlaylist());
                        }
                        if (canIssueCommand) {
                            canIssueCommand = playlist.isCurrentIndex(position);
                        }
                        if (canIssueCommand) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For our current track in the service, the service seeks to 0. For any track,
                // when the cache service is bound, its stored progress is reset to 0. The list is
                // redrawn after either change.
                case CONTEXT_MENU_GROUP_TRACK_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or by starting the service
                // with a DELETE intent.
                case CONTEXT_MENU_GROUP_CACHE_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the share text for an item. Example: title Song with artist Band and no album or year
     * gives Song (Band); adding album Disc gives Song (Disc, Band). Streams get their URI appended
     * after a space. With no title the URI alone is used, or an empty string, and the result is
     * always wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String track = "";
        if (item != null) {
            track = item.title;
            if ((track != null) && (track.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        track += artist;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (item.isStream()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            }
            else {
                track = item.uri;
                if ((track == null) || (track.length() <= 0)) {
                    track = "";
                }
                else {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * The steps run in this order: the control stub is inflated before any button lookups, the
     * recycler is set up before refreshList may run, and saved state is restored before the
     * playlist decision reads showingTrackInfo. When the manager is idle, an expandable playlist
     * is requested asynchronously; otherwise it is built at once from resources. When the manager
     * is busy, its running job's broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467760_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which lets the inflated root keep the id declared in its own
            // layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore the visible UI state saved during a rotate
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Restores the rotation state written by onSaveInstanceState; the keys must match
            // exactly, including LastBad7Html.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A parcelled pendingItem means a lookup was in progress, which also counts as
                // track info pending.
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistLoad = false;

        if (!Audio467760_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467760_track_types, R.array.Audio467760_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so a saved playlist up to a day old is reused. While a
                // track info dialog is showing or being fetched, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio467760/playlist_895959_532887_467760";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio467760_track_files,
                        R.array.Audio467760_track_titles, R.array.Audio467760_track_descriptions,
                        R.array.Audio467760_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // With no saved state to restore the flags from, both are recomputed and get the
                // same value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio467760_track_types, R.array.Audio467760_track_files);
            }
            // Only an expansion shows the spinner; a plain load in progress does not.
            if (Audio467760_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Assumes the window service is present; the null check covers only the display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for colours from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        // Binding does not deliver its intent as a start command; playback commands are sent
        // separately through startService.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                // Set before the bind call, so a second onStart before the connection arrives does
                // not bind again.
                serviceBinding = true;

                Intent intent = new Intent("com.dev.app.mohamed.fo2ad.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioServiceReceiver == null) {
            // These broadcasts go through LocalBroadcastManager, so only components in this
            // process send or receive them.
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

        // Register audio ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle control state until the audio service connects and refreshes it.
        updateProgressBar();
    }

    /**
     * Coming back from the background re-syncs an expandable playlist according to the manager's
     * last status. EXPANDED triggers a fresh expansion, and SAVED a load of a file up to 24 hours
     * old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio467760_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maxLoadingTimeMillisecs) {
        // Ask the playlist manager to load the saved playlist if it is not older than the given age
        Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.action.LOAD", null, this, Audio467760_PlaylistManager.class);
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467760_playlist.json");
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadingTimeMillisecs);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * tears down what onStart set up: the sync task, both bindings and the three receivers. The
     * cached title and seek bar views are dropped so they are looked up again after the next
     * start, and the spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist if it was changed.
        if ((playlistExpandable) && (!Audio467760_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBinding) {
            // Unbinding is keyed on serviceBinding rather than serviceBound, so a bind still
            // waiting for its connection is also released.
            unbindService(serviceConnection);
            // audioService is not cleared here; it keeps the last reference until onDestroy.
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so refreshList can restore it.
        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the state that onCreate restores. The scroll offset is read from the dialog's
        // scroll view only while track info is showing; otherwise no offset is written and
        // onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467760_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    private void showRefreshButton() {
        // With the menu item present, the spinner is expanded now and the request is marked done.
        // Otherwise progressRunning stays true and onCreateOptionsMenu expands it later.
        progressRunning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
    }

    void hideRefreshButton() {
        // Collapses the spinner if the menu exists, and always clears the pending request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when an option menu item has been selected by the user.
     *
     * @param item The selected item.
     * @return True if the item click was processed, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled stays false for the shuffle items even after their mode is applied, so the
        // superclass also receives them. The repeat items are handled only while a playlist
        // exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // Saves the list position before the rebuild, so refreshList can return to it.
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio467760.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                String msg = "";
                // With a prepared service, the message comes from its now-playing text plus, for
                // streams, the stream URI, even when that service holds another playlist.
                // Otherwise our current item is described, and an empty message falls back to the
                // app name.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && (!track.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isStream())) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = describeTrack(audioItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * One Toast is reused with its text replaced, so rapid toggles replace the message instead of
     * queueing several.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio467760.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Checks the submenu entry that matches each persisted mode. Any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            submenu = modeItem.getSubMenu();
            if (submenu != null) {
                modeItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            submenu = modeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                modeItem = submenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once and cached by the activity until removeDialog. The progress
        // dialog is removed after each lookup, so it is created afresh next time. The track info
        // view is inflated with each creation and kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only when a lookup task exists; without one the cancel just
                        // dismisses the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = pd;
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops a later save from reopening the info dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, and also when the activity restores managed dialogs after
        // recreation. For the info dialog it fills the title, with a fallback string, and shows
        // each optional section with its heading and divider only when its text is non-empty. For
        // the progress dialog it starts the lookup that fits the item.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() <= 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Only the description section restores the saved scroll offset.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Scroll only after the layout is done, so post it instead of scrolling now.
                                sv.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Start loading the pending item; the dialog is removed when the load completes
                // or when the user cancels it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Live stream - read the metadata from the stream's HTML page
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataHtmlTask htmlTask = new MetadataHtmlTask(new Audio467760MetadataCallback(this, item));
                            infoTask = htmlTask;
                            htmlTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio467760TrackInfoCallback clientHandler = new Audio467760TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetLoadTask assetTask = new AssetLoadTask(clientHandler);
                            infoTask = assetTask;
                            try {
                                // Assets are read under the playlist's folder: folder audio and
                                // uri track1.mp3 give audio/track1.mp3, while an empty or null
                                // folder leaves the name as is. openFd throws IOException for a
                                // missing name.
                                String fn = item.uri;
                                String folder = this.playlist.folder;
                                if ((folder != null) && (!"".equals(folder))) {
                                    fn = folder + "/" + fn;
                                }
                                assetTask.execute(getAssets().openFd(fn));
                            }
                            catch (IOException e) {
                                // A missing asset still ends the progress dialog. The info dialog
                                // is shown without lookup data, posted to the handler.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio467760ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            // Files that are neither live nor assets go through MetadataFetchTask
                            // with the item's URI.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(clientHandler);
                            infoTask = fetchTask;
                            fetchTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Nothing is pending, for example after a restore without a parcelled item.
                    // The progress dialog is removed through a post so the removal happens after
                    // the current prepare, and the user is told.
                    if (handler != null) {
                        handler.post(new Audio467760ToastTask(this));
                    }
                }
                break;
        }
    }

    // The track-info helpers' steps, as showTrackInfo takes them: the lookup is over ...
    void dismissDownloadingTrackInfoDialog() {
        infoTask = null;
    }

    // ... and the new text starts at its top.
    void setTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Can be called from lookup callbacks. The task and pending item are cleared at once, while
     * all UI work is posted to the handler so it runs on the main thread. Metadata that is neither
     * null nor the object TrackMetadata.empty() returns adds the stream title and a block of
     * listener and bitrate lines. Artist, album and year are always cleared, so those sections
     * stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String br = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (metadata.getStreamTitle().length() > 0) {
                            // Example: item title Morning Show with stream title News gives
                            // Morning Show, a blank line, then News.
                            trackInfoTitle += br + br + metadata.getStreamTitle();
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + br;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are set before the dialog opens, so onPrepareDialog can fill the
                    // views from them.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int detailColor) {
        // Colour the music controls to match the toolbar
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout sv = (LinearLayout) findViewById(R.id.music_controls);
            if (sv != null) {
                sv.setBackgroundColor(this.toolbarColor);
            }

        }
        applyThemeColors(detailColor);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup before the activity goes away, and drops the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When enabled, the share item is forced into the action bar with its icon; otherwise it
        // is removed. The refresh item is kept only for expandable playlists, and a spinner
        // requested earlier is applied now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. For a load or an expansion, it first works out
     * whether the service was on our old playlist. The new list then replaces ours with the
     * persisted modes, is synced into the service and shown, and is handed back to the service if
     * it was active. A load is also saved again and the controls are refreshed; an expansion hides
     * the spinner. A failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    // Computed before the playlist field is replaced, since afterwards matches
                    // would compare the service list with the new one. A service with no playlist
                    // counts as active too.
                    isPlaying = ((audioService.getPlaylist() == null) || ((audioService.getPlaylist() != null) && (audioService.getPlaylist().matches(playlist))));
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio467760_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back through the manager after the modes from preferences were
                    // applied to the loaded list.
                    savePlaylist();
                    if (isPlaying) {
                        // Tell audio service to change playlists if it was active before.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressBar();
                    if (audioService != null) {
                        if ((isServicePlaying()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources instead.
                expandPlaylist();
            }
            else if ("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = ((audioService.getPlaylist() == null) || ((audioService.getPlaylist() != null) && (audioService.getPlaylist().matches(playlist))));
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio467760_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // There is no savePlaylist call here; the expansion request already asked the
                    // manager for SAVE_AFTER_EXPANDING.
                    if (isPlaying) {
                        // Tell audio service to change playlists if it was active before.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner closes whether or not a new playlist was delivered.
                hideRefreshButton();
            }
            else if ("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.dev.app.mohamed.fo2ad.Audio467760.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name, and only an expansion error closes the
                // spinner. valueOf throws for a name that is not a PlaylistStatus.
                String sValue = intent.getStringExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS");
                if (sValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sValue);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshButton();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the audio service's broadcasts only while the service holds our playlist, so
     * playback started from elsewhere leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle events while the audio service is playing our playlist
            if (!isServicePlaying()) {
                return;
            }

            if ("com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.STATE");
                intent.getIntExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
                // The STATE extra is an enum name parsed with valueOf. Preparing, Stopped, Playing
                // and Paused each set the title, seek bar, time, buttons and blinker, and the list
                // is redrawn afterwards so the row states follow.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real title is blanked, while no_track stays.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateProgressBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only reach a seek bar that is already found; updateProgressBar
                // and the Stopped case look it up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.mohamed.fo2ad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless no_track is already showing.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change
            }
            else if ("com.dev.app.mohamed.fo2ad.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.ERROR_MESSAGE");
                // The service's error message replaces the title; a missing message changes
                // nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * doInBackground runs on a worker thread against the activity's fields. It brings each track's
     * cache record in line with what is on disk and what the audio service is doing, and reports
     * whether anything changed. onPostExecute runs on the main thread and redraws the list only if
     * something changed and the task was not cancelled. isCancelled is checked before every track,
     * and the loop stops at the first cancellation.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio467760 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean refreshUI = false;
            // Without a bound cache service there is nothing to reconcile, and false is returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // autoExternal decides whether cached files may be used at all, and autoCache
                // whether queued items are requested again.
                boolean autoExternal = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isPlaying = (activity.playlist.matches(activity.audioService.getPlaylist()));
                    AudioItem audioItem = AudioItem.empty();
                    // When the service is on another playlist, audioItem stays AudioItem.empty()
                    // and isPlaying is false, so no track is treated as the one playing.
                    if (isPlaying) {
                        audioItem = activity.audioService.getCurrentItem();
                    }
                    int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String fromUri = item.uri;
                                boolean sameTrack = item.isSameAs(audioItem);
                                if (activity.audioCacheService.hasItem(fromUri)) {
                                    CacheItem itemInfo = activity.audioCacheService.getCacheItem(fromUri);
                                    // Pinned items lose their downloaded flag when caching is off
                                    // or the file is missing. Unpinned items marked DOWNLOADED are
                                    // confirmed when caching is on and their file exists, or reset
                                    // to NONE otherwise.
                                    if (itemInfo.pinned) {
                                        // Item is on external storage; keep it only if it exists and may be used
                                        boolean allowed = ((autoExternal) && (activity.audioCacheService != null) && (itemInfo.path != null) && (itemInfo.path.length() > 0) && (new File(activity.audioCacheService.getCachePath(itemInfo.path)).exists()));
                                        if (!allowed) {
                                            activity.audioCacheService.setItemDownloaded(fromUri, false);
                                            refreshUI = true;
                                        }
                                    }
                                    else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean allowed = ((autoExternal) && (activity.audioCacheService != null) && (itemInfo.path != null) && (itemInfo.path.length() > 0) && (new File(activity.audioCacheService.getCachePath(itemInfo.path)).exists()));
                                        if (allowed) {
                                            activity.audioCacheService.setItemDownloaded(fromUri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        refreshUI = true;
                                    }

                                    // newState is the state read before the updates above, so an
                                    // item just reset to NONE is still judged by its old state
                                    // here.
                                    CacheItem.CacheState newState = itemInfo.state;
                                    // Example: with auto download on, an item recorded as QUEUED
                                    // is queued again when it is cacheable and not a live stream.
                                    if ((autoCache) && (newState == CacheItem.CacheState.QUEUED)) {
                                        if ((item.isCacheable()) && (!item.source.isLive())) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                    else if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) {
                                        // Fix a stale playing state for tracks the audio service is not playing
                                        if ((!isPlaying) || (!sameTrack)) {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                            refreshUI = true;
                                        }
                                    }
                                }

                                // Example: the service is streaming our current track, so its
                                // record becomes STREAMING; when paused, it becomes PAUSED. Any
                                // other service state leaves the record as it was.
                                if (isPlaying && sameTrack) {
                                    // Mirror the audio service's state for the current track
                                    if (activity.audioService.isPlaying()) {
                                        CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                                        if (activity.audioService.isStreaming()) {
                                            cacheState = CacheItem.CacheState.STREAMING;
                                        }
                                        activity.audioCacheService.setItemStatus(fromUri, cacheState);
                                        refreshUI = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        refreshUI = true;
                                    }
                                }
                            }
                        }
                        else {
                            break;
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run, and play states are left
                    // alone.
                    int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String fromUri = item.uri;
                                if (activity.audioCacheService.hasItem(fromUri)) {
                                    CacheItem itemInfo = activity.audioCacheService.getCacheItem(fromUri);
                                    if (itemInfo.pinned) {
                                        // Item is on external storage; keep it only if it exists and may be used
                                        boolean allowed = ((autoExternal) && (activity.audioCacheService != null) && (itemInfo.path != null) && (itemInfo.path.length() > 0) && (new File(activity.audioCacheService.getCachePath(itemInfo.path)).exists()));
                                        if (!allowed) {
                                            activity.audioCacheService.setItemDownloaded(fromUri, false);
                                            refreshUI = true;
                                        }
                                    }
                                    else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean allowed = ((autoExternal) && (activity.audioCacheService != null) && (itemInfo.path != null) && (itemInfo.path.length() > 0) && (new File(activity.audioCacheService.getCachePath(itemInfo.path)).exists()));
                                        if (allowed) {
                                            activity.audioCacheService.setItemDownloaded(fromUri, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        refreshUI = true;
                                    }
                                }
                            }
                        }
                        else {
                            break;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean is unboxed again in onPostExecute.
            return new Boolean(refreshUI);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean doRefresh = (Boolean) result;
            // A task cancelled in onStop skips the redraw even if it finished its pass.
            if (!isCancelled()) {
                if ((doRefresh) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}

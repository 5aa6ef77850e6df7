/*
 * Shows one audio playlist as a list with player controls, and keeps the list and controls in step
 * with a bound AudioService and a bound AudioCacheService. onCreate builds the playlist at once
 * from resource arrays, or asks the playlist manager service to load or expand it, in which case
 * the result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers; onStop saves, unbinds and unregisters them, so the fields
 * audioService, cacheService and playlist are shared state that any callback may find null. Track
 * info runs through a loading dialog whose lookup task later calls showTrackInfo, which fills the
 * info dialog's fields. Setting a track as a sound passes through the write-settings screen, then
 * the storage permission, and ends in setAsSound.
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
 * Acts as the click listener for the control buttons and, through refreshList, as the adapter's
 * click and long-click listener for rows, so row positions arrive here as plain ints.
 */
public class Audio467751 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    private static boolean defaultEnabled = true;
    /**
     * One shared checker for every instance; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The six trackInfo strings hold the track info dialog's content: showTrackInfo writes them,
     * onPrepareDialog reads them, and they go into the saved state so the dialog can be rebuilt
     * after the activity is recreated.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; onSaveInstanceState captures
     * it and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being looked up, non-null only while the loading dialog is up; it is
     * saved as a parcelable, and onCreate treats its presence as a sign that a lookup was cut off
     * by recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; it is cancelled when the loading dialog is cancelled and in
     * onDestroy, and cleared when showTrackInfo takes the result.
     */
    MetadataLoader metadataLoader;
    /**
     * True while the track info dialog should be on screen; both of its dismiss paths set it
     * false, so a recreated activity knows whether to rebuild it.
     */
    boolean showingTrackInfo;
    /**
     * The URL that isDifferentFromLastHtml compares against; a live stream at this URL skips the
     * HTML lookup. Being volatile, a write from any thread is visible to the UI thread's next
     * read.
     */
    volatile String lastBadHtml;
    /**
     * -1 means the app name resource id has not been looked up yet; onCreate fills it and the
     * share paths pass it to AppInfo.getAppName.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; several paths compare
     * it against the no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only when the
     * connection arrives; onStop unbinds based on serviceBinding, so a bind that never connected
     * is still undone.
     */
    private boolean serviceBinding = false, serviceBound = false;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean playlistExpandable;
    /**
     * Set when track 0 should start once both the playlist and the service are ready; onCreate
     * starts it false, and onServiceConnected or refreshList clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh action item, non-null only while the options menu keeps it; startRefreshProgress
     * and stopRefreshProgress expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means "start the refresh progress once the action item exists"; onCreateOptionsMenu reads
     * it, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item at all; it is true only for playlists that
     * can be expanded.
     */
    private boolean refreshPending;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step; -1 in both means nothing is waiting.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a quick run of messages replaces the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors, which onCreate calls and onToolbarSwatchReady calls again,
     * before the indicators read these colors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These flags gate which context menu entries onCreateContextMenu adds and which group ids
     * onContextItemSelected acts on; shareMenuEnabled controls the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility to apply to the current time view on the next blink tick; it starts false, so the
     * first tick hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so work posted here from
     * lookup callbacks runs where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshList first has both a playlist and a service plays it and
     * resets this to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; its reference can yield null, which is
            // why the code below checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handoff so the controls reflect whatever the service is
            // already doing, for example a track left playing by an earlier visit.
            refreshPlayerUi();

            // if the service is paused on this playlist, start blinking again
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // make sure we auto-start if directed
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this activity's playlist without auto-play; any start
                // happens only through the autoPlayTrack or autoPlayPending branches below.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track wins over the generic pending start; both flags are cleared so
                // a later reconnect does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Done after the handoff so the indicators match the stored modes even when the
            // service supplied the playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBinding stays true, so onStop still unbinds this connection.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared cache file and folds the older per-activity
            // cache file into it before the sync task reads the cache items.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.mergeAndDelete("Audio467751_cache.dat");
            // The task reads the playlist and both services through this activity reference, so it
            // is set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio467751.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the cache listener along with the bound flag.
            cacheListener = null;
        }
    };

    private AudioCacheApi cacheListener;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each tick applies blinkVisible and then flips it, so the current time alternates hidden and
     * shown; stopBlinking stops the ticks and forces the view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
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
     * Polls the service once a second while it plays; it reposts itself only while isPlaying is
     * true, so a pause ends the loop and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                String s;

                // A position of -1 shows "0:00" as the time text.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    s = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(pos);
                    s = "0:00";
                }

                setCurrentTimeText(s);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private View trackInfoView;

    /**
     * Builds the share text for one track: the title with any album, artist and year in brackets,
     * comma-separated in that order. Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)". A stream gets a space and its URI appended; with no title the URI
     * alone is used. The result is always wrapped in the listening_to string, even for a null
     * item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumAvailable = album != null && album.length() > 0;
                boolean artistAvailable = artist != null && artist.length() > 0;
                boolean yearAvailable = year != null && year.length() > 0;

                // Only the fields that are present are joined, so no empty bracket or stray comma
                // appears; with none present the bare title is used.
                if (albumAvailable || artistAvailable || yearAvailable) {
                    nowPlayingText = title + " (";

                    if (albumAvailable) {
                        nowPlayingText += album;

                        if (artistAvailable) {
                            nowPlayingText += ", " + artist;
                        }

                        if (yearAvailable) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (artistAvailable) {
                        nowPlayingText += artist;

                        if (yearAvailable) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (yearAvailable) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if (item.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a sound: type 1, 2 or 3 means ringtone, notification or alarm. The
     * type and index are stored first because the permission answer arrives later in
     * onRequestPermissionsResult, which reads the track from pendingPermissionTrack and uses the
     * request code, equal to the type, to pick the sound kind.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When the system asks for a rationale, a confirm dialog explains it first; only its
            // OK button goes on to the real permission request, and any other answer or a cancel
            // drops the pending request.
            if (showRationale) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio467751.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held, so the sound is set straight away and the pending values
            // are cleared; a type outside 1 to 3 sets nothing.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is newer than
     * maxAgeMsecs. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.action.LOAD", null,
                this, Audio467751_PlaylistManager.class);

        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467751_playlist.json");
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);

        startService(intent);
    }

    // The track-info helpers' steps, as showTrackInfo takes them: the lookup is over ...
    void dismissDownloadingTrackInfoDialog() {
        metadataLoader = null;
    }

    // ... and no track is pending ...
    void hideRefreshButton() {
        pendingTrackItem = null;
    }

    // ... and the new text starts at its top.
    void setTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows a dialog containing the track info for the given audio item.
     *
     * @param item     the track (audio item)
     * @param metadata the metadata for the track
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared on the caller's thread at once, so the loading state is gone even before the
        // posted work runs.
        metadataLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler because the lookup callbacks
            // that call this method may not be on that thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards the loading dialog, so a later showDialog(3) builds a
                    // fresh one.
                    removeDialog(3);

                    // Compared by reference, so only null or the very instance returned by empty()
                    // counts as having no metadata.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String br = System.getProperty("line.separator");

                        // Example: a title "Radio" and stream title "Now On" give "Radio", a blank
                        // line, then "Now On".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status selects the online text; the other lines list current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        StringBuilder sb = new StringBuilder(getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(br).append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(br).append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        sb.append(br).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(br).append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }

                    // These three are always blanked here, so onPrepareDialog hides the artist,
                    // album and year sections of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog with id 2, which fills the dialog
                    // from the fields set above.
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and uses the primary color; sequential and any other
     * mode reset the drawable and use the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, stores it under
     * "PLAYLIST_MODE" where getShuffleMode reads it, and shows the optional toast. Turning shuffle
     * off only changes the mode and does not reorder anything.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Shuffling reorders the activity's list, so the adapter is told to redraw every row.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when it is not the same as the
                // activity's, so one shared playlist is not shuffled twice; with no activity
                // playlist it is always shuffled.
                if (playlist != null ? !servicePlaylist.sameAs(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right away.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Repeat off and any unknown mode show the plain icon in the secondary color; repeat one shows
     * the single-track icon, and repeat all the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, updates the indicator,
     * stores it under "REPEAT_MODE" for getRepeatMode, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows the pause button only when the service is playing and the playlist is this one;
     * otherwise the play button shows. The buttons are looked up lazily because a lookup can miss
     * if the controls are absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enable = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the given url differs from the last one that returned bad HTML.
     *
     * @param url the url
     * @return <code>true</code> if the url is not null and differs, or <code>false</code> otherwise
     */
    private boolean isDifferentFromLastHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * First step of setting a sound when the app may not write system settings: a confirm dialog
     * explains why, and OK opens the system screen for this app with request code 50, which
     * onActivityResult uses to resume setRingtoneWithPermission with the stored type and track.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // go to the system setting for the app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings entry of this app rather than
                        // the list of all apps.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track when
     * the service plays the same playlist.
     *
     * @param loadedPlaylist the loaded playlist
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hands a freshly loaded playlist to the service. If the service plays some other playlist
        // that does not match the loaded one, it keeps its own and nothing is handed over.
        // Otherwise the loaded playlist takes over the service's current track and playback state
        // before it replaces the service's playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service already holds the activity's playlist, the index search is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if its item is the one the service
                    // reports as current; otherwise the current item is looked up in the loaded
                    // playlist, first as an item and then by URI. Example: the service plays
                    // "b.mp3" and the reloaded list has it at 4, so the loaded playlist's current
                    // index becomes 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = loadedPlaylist.indexOf(serviceItem);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded playlist's current
                    // index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A theme color of -1 means the primary color is taken from the toolbar theme's text color; if
     * no toolbar theme exists, primaryColor keeps its earlier value. The secondary color is the
     * theme's secondary text color for that primary color, or the primary color itself without a
     * toolbar theme; the controls are then tinted.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Last step of setting a sound, run once permissions are in place. Checks run in order:
     * storage mounted, playlist present, a valid index, not a live stream, and phone service for a
     * ringtone; each failure shows its own toast. SetRingtoneService does the work, and its result
     * comes back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // a device without phone service can't have a ringtone
                        boolean hasPhoneService = hasPhoneService();
                        // Notification and alarm sounds are still allowed without phone service;
                        // only the ringtone is refused.
                        if (!hasPhoneService && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // send a command to the service to do this
                            Intent service = new Intent(this, SetRingtoneService.class);

                            service.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays a row: the index is both the playlist index and the adapter position, so the two must
     * agree. The service gets this playlist and a play intent carrying the index. trackTitleView
     * is cleared so refreshPlayerUi rewrites the title with the service's now-playing text.
     */
    private void playTrack(final int item) {
        if (playlist != null) {
            playlist.setCurrentIndex(item);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(item) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", item);

            startService(intent);

            trackTitleView = null;

            // When unbound, the same play intent is used to bind; onServiceConnected then
            // refreshes the UI, so the direct refresh is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    private static String getAnalyticsEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than alarm, notification or
     * ringtone throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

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

    private void setTrackTitle(String name) {
        statusText = name;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(name);
        }
    }

    /**
     * Registers a new playlist definition with the manager through a static setter, then sends
     * EXPAND with the resource arrays and the file to save to after expanding. The result arrives
     * as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the progress shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio467751_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.key = "Audio467751/playlist_895959_532887_467751";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio467751_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467751_track_files);
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467751_track_titles);
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467751_track_descriptions);
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467751_track_types);
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467751_playlist.json");
        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list: the first call creates the adapter and later calls swap its
     * playlist. Then the scroll position saved by savePlaybackState is restored, and any waiting
     * auto-play runs.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467751);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, unlike getPrefs, so the scroll position and
        // the shuffle and repeat modes live in different files.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // auto-start plays if a track was waiting for a playlist to load
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean combined = playlist.matches(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; a pause on this playlist is left alone. In every case the request is
                // used up, so it never runs twice.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !combined)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean combined = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !combined)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A fixed shared file for the shuffle and repeat modes, read by getShuffleMode and
     * getRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.mohamed.fo2ad.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored name always wins because the default is OFF, so the fallbacks to the playlist,
     * the service and OFF run only when no preferences object exists. A stored name that is not a
     * RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = (preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null);

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode with "PLAYLIST_MODE" and a SEQUENTIAL default; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode = (preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null);

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), along with the
     * playlist's state and current track, in the activity's own preferences; refreshList reads
     * "listIndex" back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);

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
     * True only when the service holds a playlist that matches this one; the controls, broadcasts
     * and seek bar use it to ignore a service busy with another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M there was no runtime check, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported phone type of
     * none means no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh action view shows the progress; if the menu is not built yet, the flag
     * makes onCreateOptionsMenu start it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // start once the refresh action exists
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up each time because
     * onStop clears it. When the service plays this playlist the bar is enabled, filled and given
     * a seek listener; otherwise everything resets to "0:00", the no_track title and a stopped
     * blink.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean enable = audioService != null && isPlayingCurrentPlaylist();

            if (enable) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached yet or it shows
                    // the no_track text, so a title set by a broadcast stays.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String s;

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        s = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }

                    setCurrentTimeText(s);

                    pos = audioService.getDuration();
                    setTotalTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                    // Starts the once-a-second progress loop; it stops by itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag seeks the service only when it plays this playlist, but the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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

    /**
     * The playlist goes to the manager through a static setter because the intent carries only the
     * file name; PLAYLIST_SAVED needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.action.SAVE", null,
                this, Audio467751_PlaylistManager.class);

        intent.putExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.FILENAME", "Audio467751_playlist.json");
        Audio467751_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the clicked track.
     *
     * @param position the position in the list
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the clicks on the player controls.
     *
     * @param v the view
     */
    @Override
    public void onClick(View v) {
        // Routes the control buttons. Play hands this playlist to the service and starts the
        // current index, or 0 with no playlist; pause and stop go to the service as intents.
        // Previous and next drive the service when it plays this playlist, and otherwise only move
        // this playlist's cursor and redraw the rows.
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                String toastText;

                // toggle settings
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    toastText = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                } else {
                    toastText = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
            } else if (viewId == R.id.indicator_repeat) {
                String toastText;

                // cycle through the repeat modes
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with a
                // toast naming the new mode.
                switch (mode) {
                    case OFF:
                        toastText = getString(R.string.repeating_current_song);

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                        break;

                    case ONE_TRACK:
                        toastText = getString(R.string.repeating_all_songs);

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                        break;

                    case ALL_TRACKS:
                        toastText = getString(R.string.repeat_is_off);

                        setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                        break;
                }
            }
        }
    }

    /**
     * Fills the context menu for a track.
     *
     * @param menu     the context menu
     * @param position the position in the list
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action, which is how
        // onContextItemSelected decodes the choice: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and phone service, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the activity title used by analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467751_activity_title);
    }

    /**
     * Returns the activity type used by analytics.
     *
     * @return "Audio"
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Flag used to determine if this activity should set the window color.
     *
     * @return <code>false</code>
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns an array of strings containing the parent class names.
     *
     * @return an array of strings containing the parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Determines if this activity is a detail activity.
     *
     * @return <code>false</code>, because this is not a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Determines if the parent activity is reachable from this activity.
     *
     * @return <code>true</code> if the parent activity is reachable, or <code>false</code> otherwise
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @return <code>true</code>
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues setting a sound once the user returns from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // if writing is now allowed and a request is waiting, the storage permission step follows,
        // otherwise the request is dropped.
        switch (requestCode) {
            case 50:  // write settings
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id the action; -1 means the item did
        // not come from a track row and goes to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();

        // For groups 1 to 3, write-settings permission is checked first and the storage permission
        // second. Cases that break out of this switch still end at the final return of true.
        switch (id) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }

                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        String nowPlayingText;

                        if (audioItem != null) {
                            // buildNowPlayingText always wraps its text in listening_to, so the
                            // app-name fallback below covers an empty result.
                            nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.source.isLive();

                        // store the audio item for the loading dialog
                        pendingTrackItem = audioItem;

                        showDialog(3);
                    }
                }

                return true;

            // Download then play: a PendingIntent to play this row through AudioService, with the
            // playlist id, manager prefix, title and a nested PendingIntent that reloads this
            // playlist, is handed to the cache service to fire once the download completes.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // live streams can't be cached
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // IdGenerator supplies a new request code for each PendingIntent, so two
                        // downloads do not share one PendingIntent that would carry only one set
                        // of extras.
                        int hash = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String copyTitle = audioItem.title;
                        Intent playIntent = new Intent("com.dev.app.mohamed.fo2ad.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);

                        if (playlistCopy != null) {
                            playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_ID", playlistCopy.id);
                        }

                        playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio467751_PlaylistManager.getActionPrefix());

                        if (copyTitle != null && !copyTitle.isEmpty()) {
                            playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.TITLE", copyTitle);
                        }

                        Intent mainIntent = Audio467751_PlaylistManager.createLoadIntent(this, "Audio467751_playlist.json");

                        playIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), mainIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, hash, playIntent, 0);

                        if (pending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pending);
                        } else {
                            // With the cache service unbound, the same download goes out as a
                            // DOWNLOAD intent with auto-play and the pending play intent as
                            // extras.
                            Intent serviceIntent = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY_INTENT", pending);
                            startService(serviceIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // live streams can't be cached
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Queues a download without playing; the unbound path sends DOWNLOAD with
                        // auto-play false.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }

                        return true;
                    }
                }

                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; unbound, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            // remove the cached file and its data
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.dev.app.mohamed.fo2ad.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dev.app.mohamed.fo2ad.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }

                        return true;
                    }
                }

                break;
            }

            case 17: {
                if (audioService != null) {
                    // Stop and pause act only when the row is the current track of the playlist
                    // the service plays; otherwise nothing is sent.
                    boolean canStop = playlist != null ?
                            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) : false;

                    if (canStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            case 16: {
                if (audioService != null) {
                    boolean canPause = playlist != null ?
                            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) : false;

                    if (canPause) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                        return true;
                    }
                }

                break;
            }

            case 18: {
                if (audioService != null && playlist != null) {
                    boolean canReset = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean reset = false;

                    // For the current track, restarting seeks the service to 0 and clears the
                    // stored progress; for any other row only the stored progress is cleared, and
                    // only if the cache service is bound.
                    if (canReset) {
                        // it's the current track; restart it
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        reset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            reset = true;
                        }
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen, restores saved state, then gets the playlist one of three ways: a
     * background load for expandable playlists, a direct build from resources otherwise, or
     * waiting on a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio467751_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the controls layout gives its root, so later lookups by that id
            // still work.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // get handles for the player controls and set the button click listeners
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

        ImageButton bnt = (ImageButton) findViewById(R.id.prev);

        if (bnt != null) {
            bnt.setOnClickListener(this);
        }

        bnt = (ImageButton) findViewById(R.id.next);

        if (bnt != null) {
            bnt.setOnClickListener(this);
        }

        bnt = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (bnt != null) {
            bnt.setOnClickListener(this);
        }

        bnt = (ImageButton) findViewById(R.id.indicator_repeat);

        if (bnt != null) {
            bnt.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is assumed present here; playTrack and other methods call getAdapter on it
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean isConfigChange = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A cut-off lookup marks a configuration change, which together with a showing dialog
            // makes the playlist load below ignore the age limit.
            isConfigChange = (pendingTrackItem != null);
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

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // An index of -1 means no track was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A new load or build happens only when the manager is not expanding; otherwise its
        // pending broadcast supplies the playlist.
        if (!Audio467751_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio467751_track_types, R.array.Audio467751_track_files);

            if (playlistExpandable) {
                refreshPending = true;

                // 24 hours in milliseconds, or 0 to force a load when restoring the track info
                long expiredTime = (!showingTrackInfo && !isConfigChange ? 86400000L : 0L);

                loadPlaylist(expiredTime);
            } else {
                // load the playlist synchronously from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.key = "Audio467751/playlist_895959_532887_467751";

                builder = builder.withResources(this, R.array.Audio467751_track_files,
                        R.array.Audio467751_track_titles,
                        R.array.Audio467751_track_descriptions,
                        R.array.Audio467751_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                // The resource path sets the playlist directly and binds it to the list; no
                // broadcast follows.
                playlist = builder.build();

                refreshList();
            }
        } else {
            // the playlist manager is working
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio467751_track_types, R.array.Audio467751_track_files);
                refreshPending = playlistExpandable;
            }

            if (Audio467751_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Indicate that we want the hardware volume controls to change the "music" stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
     * fills them on every showDialog. Id 2 is the track info dialog and id 3 the loading dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // the track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both dismiss paths clear showingTrackInfo so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3: {
                // shown while the track info is being loaded
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog stops the lookup and discards the dialog
                        // so a later request starts fresh; with no lookup running, cancel does
                        // nothing more.
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Creates the options menu.
     *
     * @param menu the menu
     * @return the result of the superclass
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced onto the toolbar with its own icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refresh is an action item
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshProgress();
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

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info task before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback does not reach a destroyed activity.
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Reacts to a click on the options menu.
     *
     * @param item the menu item
     * @return <code>true</code> if the item was handled here or by the superclass
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here leave ret false and go to the superclass; the shuffle cases also
        // leave it false, so the superclass sees them too.
        boolean ret = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives.
                savePlaybackState();

                // kick off the playlist manager
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    ret = true;
                }
                break;

            case R.id.share: {
                String nowPlayingText = "";

                // A prepared service supplies the now-playing text, with a stream's URI appended;
                // otherwise the text comes from this playlist's current item. With neither, the
                // text names the app.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                ret = true;
                break;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                ret = true;
                break;

            default:
                break;
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the list position and current track whenever the activity leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the stored data, or starts loading the track info.
     *
     * @param id     the dialog id
     * @param dialog the dialog that's showing
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the track info dialog from the trackInfo fields, or starts the lookup for the
        // loading dialog.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // the track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // scrolling earlier could be clamped to the empty height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // the loading dialog
            final AudioItem audioItem = pendingTrackItem;

            // Live streams use the HTML metadata task, unless the URL is the one last known to
            // give bad HTML, which shows the info with empty metadata at once. Assets are read
            // through an AssetFileDescriptor, and all other items go through MetadataFetchTask;
            // every path reports through a callback.
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        MetadataHtmlTask loader = new MetadataHtmlTask(new Audio467751MetadataCallback(this, audioItem));

                        metadataLoader = loader;

                        loader.execute(audioItem.uri);
                        return;
                    }

                    // same URL as the one known to be bad
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                pendingTrackItem = audioItem;

                Audio467751TrackInfoCallback trackInfoCallback = new Audio467751TrackInfoCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetLoadTask assetLoader = new AssetLoadTask(trackInfoCallback);

                    metadataLoader = assetLoader;

                    try {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset in a playlist folder is opened by folder and file name: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null folder uses
                        // the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                        assetLoader.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataLoader = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            // The track is shown without lookup data.
                            handler.post(new Audio467751ShowTrackInfoTask(this, audioItem));
                        }

                        return;
                    }
                }

                MetadataFetchTask loader = new MetadataFetchTask(trackInfoCallback);

                metadataLoader = loader;
                loader.execute(audioItem.uri);
            } else {
                // nothing to load, so the progress dialog goes and the user is told
                if (handler != null) {
                    handler.post(new Audio467751ToastTask(this));
                }
            }
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     *
     * @param menu the menu
     * @return the result of the superclass
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode and the stored repeat
        // mode; repeat defaults to the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int item = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(item);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type set by setRingtoneWithPermission; a denial sets
        // nothing, and the pending request is cleared after any result.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Reloads or re-expands an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists refresh on restart, based on the manager's last status:
        // EXPANDED runs the expand again and SAVED reloads a file at most one day old. Other
        // statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus resultCode = Audio467751_PlaylistManager.readStatus(this);

            if (resultCode == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (resultCode == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);   // expire after 1 day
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity state.
     *
     * @param outState the Bundle where the values are stored
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the track info dialog's content and scroll, the pending lookup, the refresh flags
        // and the title so onCreate can rebuild them.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing; otherwise the last value is
        // not saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start; the START intent with player type 0 only binds, and
        // onServiceConnected does the rest.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.dev.app.mohamed.fo2ad.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if absent and onStop sets them back to null, so a start
        // after a stop registers them again and repeated starts do not double-register.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED");

            filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.mohamed.fo2ad.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.dev.app.mohamed.fo2ad.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes with whatever service is already known; the connection callback refreshes
        // again when the bind completes.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio467751_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is tied to serviceBinding, which is set when a bind starts, so even a bind
        // that has not connected yet is undone.
        if (serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These view caches are cleared so refreshPlayerUi and setTrackTitle look the views up
        // again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Called when the toolbar colors are known.
     *
     * @param toolbarColor the toolbar color
     * @param themeColor   the color from the theme
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, int themeColor) {
        // A toolbar color of -1 leaves the controls' background as it is; the theme color is
        // applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for the results of the ringtone service.
     */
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
     * Broadcast receiver to process completed Playlist Manager actions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // whether the service has no playlist or plays the current one
            boolean combined;

            // The check for whether the service holds no playlist or the same one runs before the
            // field is replaced, so it compares against the previous playlist; when true, the
            // service is given the new one.
            if ("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                combined = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio467751_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // the modes are stored by the activity, not in the playlist file
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once; the expanded branch below does
                    // not save because the expand request already asked the manager to save.
                    savePlaylist();

                    if (combined) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt by expanding.
                expandPlaylist();
            } else if ("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                combined = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio467751_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // the modes are stored by the activity, not in the playlist file
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (combined) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dev.app.mohamed.fo2ad.Audio467751.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.mohamed.fo2ad.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra must be a PlaylistStatus name, or valueOf throws; only an
                    // expand error needs the progress stopped.
                    PlaylistStatus resultCode = PlaylistStatus.valueOf(status);

                    switch (resultCode) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for Audio Cache Service actions.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver to process Audio Service actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore the service while it plays another playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dev.app.mohamed.fo2ad.broadcast.STATE_CHANGED".equals(action)) {
                String audioState = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.STATE");
                intent.getIntExtra("com.dev.app.mohamed.fo2ad.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(audioState);

                // Preparing and Playing show the pause button and stop the blink; Stopped resets
                // the time and clears a real title; Paused shows the play button and starts the
                // blink.
                switch (playerState) {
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

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // keep the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                }
                // update the track states in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.mohamed.fo2ad.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dev.app.mohamed.fo2ad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dev.app.mohamed.fo2ad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.dev.app.mohamed.fo2ad.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track text; if the service has already stopped and a
                // real title is shown, the title is blanked instead of updated.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // check for the service being stopped already
                    if (audioService != null) {
                        AudioService.PlaybackState playerState = audioService.getPlaybackState();

                        if (playerState == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.dev.app.mohamed.fo2ad.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.dev.app.mohamed.fo2ad.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.dev.app.mohamed.fo2ad.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Task to make the cache state of the playlist items consistent with the
     * cached files and with the item that is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity this task reads; it must be set before execute because doInBackground uses
         * its playlist and services.
         */
        Audio467751 activity;

        /**
         * Brings the cache item data in sync.
         *
         * @param params the task parameters
         * @return <code>Boolean.TRUE</code> if the cache items were updated; <code>Boolean.FALSE</code> otherwise
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist on a background thread and aligns each cache item with the files
            // on disk and with the player, returning whether any item changed. A pinned item whose
            // file is missing, or is there with caching off, is unpinned; a downloaded item is
            // re-marked downloaded when its file exists and cache is on, and reset to NONE
            // otherwise.
            boolean refresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With the service on another playlist, an empty item is the comparison target
                    // for every row.
                    AudioItem playingItem = (isPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int playlistSize = activity.playlist.size();

                    for (int index = 0; index < playlistSize && !this.isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        boolean currentPlaylistItem = audioItem.isSameAs(playingItem);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.pinned) {
                                boolean pinned = cacheEnabled &&
                                        (activity.cacheService != null && cacheItem.path != null &&
                                                cacheItem.path.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(
                                                        cacheItem.path)).exists());

                                if (!pinned) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = cacheEnabled &&
                                        (activity.cacheService != null && cacheItem.path != null &&
                                                cacheItem.path.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(
                                                        cacheItem.path)).exists());

                                if (downloaded) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                refresh = true;
                            }

                            CacheItem.CacheState newCacheState = cacheItem.state;

                            // With auto-download on, queued items that can be cached and are not
                            // live are queued again with the cache service.
                            if (queueEnabled && newCacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((newCacheState == CacheItem.CacheState.PLAYING ||
                                    newCacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !currentPlaylistItem)) {
                                // only the current item can be playing or streaming
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }

                        // the current item reflects the state of the player
                        if (isPlaying && currentPlaylistItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }

                                refresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no row gets a
                    // playing state.
                    int playlistSize = activity.playlist.size();

                    for (int index = 0; index < playlistSize && !this.isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.pinned) {
                                boolean pinned = cacheEnabled &&
                                        (activity.cacheService != null && cacheItem.path != null &&
                                                cacheItem.path.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(
                                                        cacheItem.path)).exists());

                                if (!pinned) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = cacheEnabled &&
                                        (activity.cacheService != null && cacheItem.path != null &&
                                                cacheItem.path.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(
                                                        cacheItem.path)).exists());

                                if (downloaded) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                refresh = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            }

            // The flag is boxed because this untyped AsyncTask returns Object; onPostExecute
            // unboxes it.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list if the task wasn't cancelled and the cache items changed.
         *
         * @param result flag that indicates if the cache items changed
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the task ran to the end and changed an item.
            boolean updated = (Boolean) result;

            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

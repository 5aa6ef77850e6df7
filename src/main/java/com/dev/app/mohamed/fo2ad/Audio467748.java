/*
 * Shows one audio playlist with a player bar and plays it through a bound AudioService. onCreate
 * gets the list in one of three ways: it joins a load or expand already running, asks
 * Audio467748_PlaylistManager to load the saved file when the list is expandable, or builds it at
 * once from the resource arrays. The manager and the service report back by local broadcasts,
 * registered in onStart and dropped in onStop. A row's context menu starts a track-info lookup,
 * and its helpers fill the trackInfo fields before the info dialog opens.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Shows one audio playlist. Its list comes from Audio467748_PlaylistManager (loaded from the
 * saved file, or expanded from the resource arrays and saved), the player bar and a row tap play it
 * through AudioService, and a row's context menu shows its track info.
 */
public class Audio467748 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {

    /**
     * The file the manager loads the list from, and saves an expanded list to.
     */
    private static final String PLAYLIST_FILENAME = "Audio467748_playlist.json";

    /**
     * Set as the key of every expander this screen builds.
     */
    private static final String PLAYLIST_KEY = "Audio467748/playlist_895959_532887_467748";

    /** The track-info dialog and the progress dialog shown while the info is looked up. */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Section views of the track-info dialog: heading, line and text, in this order. */
    private static final int[][] TRACK_INFO_SECTIONS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};

    /**
     * Created with the activity, so it posts to the UI thread; dialog changes from the lookup
     * helpers go through it.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;

    private RecyclerView recyclerView;

    /**
     * Null until the manager reports a list or onCreate builds one; most uses check for null
     * first.
     */
    Playlist playlist;

    /**
     * Playlist.isExpandable's answer for the resource arrays. It decides between the manager path
     * and the direct build, and whether Refresh is offered.
     */
    private boolean playlistExpandable;

    private AudioService audioService;

    /**
     * serviceBinding is set when bindService is called and stays set until onStop. serviceBound is
     * set only between connecting and a disconnect or onStop. Together they keep onStart from
     * binding twice.
     */
    private boolean serviceBound;

    private boolean serviceBinding;

    private MenuItem refreshMenuItem;

    /**
     * Records that a spin was asked for before the menu item existed.
     */
    private boolean refreshAnimating;

    /**
     * The item picked from a context menu, read when the progress dialog is prepared; cleared on
     * cancel, on destroy and when info is shown.
     */
    private AudioItem pendingTrack;

    /**
     * The running lookup, kept so that a cancel or onDestroy can stop it.
     */
    private MetadataLoader currentTask;

    /**
     * Inflated once, with dialog 2, and reused each time onPrepareDialog fills it.
     */
    private View trackInfoView;

    /**
     * The scroll position put back on the info view; setTrackInfoText resets it to 0.
     */
    private int trackInfoScrollY;

    /**
     * The texts of the track-info dialog. The lookup helpers write them before dialog 2 is shown.
     */
    String trackInfoTitle;

    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * While set, onPrepareDialog refills the info views; OK and cancel clear it.
     */
    boolean showingTrackInfo;

    /** The last status page that could not be read; it is not asked for again. */
    volatile String lastBadHtml;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService may still be null here, as the check below allows.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // A service without a list takes this one, without starting to play.
            if (audioService != null && playlist != null && audioService.getPlaylist() == null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
            }
            // The bar is updated in every case, to show whether this list is the one playing.
            updatePlayerBar();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // serviceBinding stays set, so onStart does not bind again until onStop has unbound.
            serviceBound = false;
        }
    };

    /** Follows the player while it plays this screen's list; its errors show in the bar. */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                ((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            } else if (isPlayingThisPlaylist()) {
                updatePlayerBar();
            }
        }
    };

    /** Takes the manager's results for this screen's list. */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results come through the manager's static current playlist, not through the
            // intent.
            if (Audio467748_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                    || Audio467748_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // When this is null, the list on screen is left as it was.
                Playlist received = Audio467748_PlaylistManager.getCurrentPlaylist();
                if (received != null) {
                    // A service playing the old copy of this list goes on with the new one.
                    if (isPlayingThisPlaylist()) {
                        audioService.setPlaylist(received);
                        audioService.startIndex = 0;
                    }
                    playlist = received;
                    refreshPlaylistView();
                }
                // Only an expand starts the spin, so only its result stops it; a plain load leaves
                // the spin alone.
                if (Audio467748_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                    stopRefreshAnimation();
                }
            } else if (Audio467748_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved list: it is built again from the resource arrays.
                expandPlaylist();
            } else if (Audio467748_PlaylistManager.ACTION_ERROR.equals(action)) {
                // On an error the spin stops and the shown list stays as it was.
                stopRefreshAnimation();
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467748_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // NO_ID leaves the inflated layout's own id in place.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // All four buttons go to onClick, which tells them apart by id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen neither shuffles, repeats nor seeks: those controls and the times stay out of its bar.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            findViewById(id).setVisibility(View.GONE);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio467748_track_types, R.array.Audio467748_track_files);
        // A load or expand still running reports to the receiver registered in onStart.
        if (Audio467748_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only an expand shows the spin; a plain load runs without one.
            if (Audio467748_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else if (playlistExpandable) {
            Intent intent = new Intent(Audio467748_PlaylistManager.ACTION_LOAD, null, this, Audio467748_PlaylistManager.class);
            intent.putExtra(Audio467748_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
            // The maximum age given to the manager: 86400000 ms = 24 × 60 × 60 × 1000, one day.
            intent.putExtra(Audio467748_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            startService(intent);
        } else {
            // With nothing to expand, the list is built on the UI thread from the arrays and shown
            // at once, with no manager and no file.
            playlist = playlistExpander().withResources(this, R.array.Audio467748_track_files, R.array.Audio467748_track_titles,
                    R.array.Audio467748_track_descriptions, R.array.Audio467748_track_types).build();
            refreshPlaylistView();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds once per start; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter audioFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        audioFilter.addAction(AudioService.BROADCAST_ERROR);
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and removed in onStop, so broadcasts reach the screen only while it is
        // started.
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        IntentFilter managerFilter = new IntentFilter(Audio467748_PlaylistManager.ACTION_PLAYLIST_LOADED);
        managerFilter.addAction(Audio467748_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        managerFilter.addAction(Audio467748_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        managerFilter.addAction(Audio467748_PlaylistManager.ACTION_ERROR);
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only if a bind was asked for, and resets both flags so the next onStart binds
        // again.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        // The spin stops even if an expand is still running; only onCreate checks isExpanding
        // again.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running must not show its dialog on a closed screen.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        super.onDestroy();
    }

    private Playlist.PlaylistExpander playlistExpander() {
        // Each call makes a new expander in AUTOMATIC mode, with this class's name as owner. Both
        // the direct build and expandPlaylist use it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    /** Has the manager build the list from the resource arrays and save it. */
    private void expandPlaylist() {
        // The list built here, with no resource arrays set on the expander, becomes the manager's
        // current one before the expand request is sent.
        Audio467748_PlaylistManager.setCurrentPlaylist(playlistExpander().build());
        Intent intent = new Intent(Audio467748_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(),
                Audio467748_PlaylistManager.class);
        intent.putExtra(Audio467748_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio467748_track_files);
        intent.putExtra(Audio467748_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio467748_track_titles);
        intent.putExtra(Audio467748_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio467748_track_descriptions);
        intent.putExtra(Audio467748_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio467748_track_types);
        intent.putExtra(Audio467748_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The expanded list is saved under PLAYLIST_FILENAME, which a later onCreate's load
        // request names.
        intent.putExtra(Audio467748_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // The adapter is made once; later lists only replace its data.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setPlaylist(playlist);
        } else {
            // Only this screen's own items go into a row's menu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467748) {
                @Override
                protected void addRowItems(ContextMenu menu, int position) {
                }
            });
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when the service or this list is missing; otherwise Playlist.matches decides.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayerBar() {
        // The bar shows Pause only while this list plays, and Play otherwise, also while another
        // list plays.
        boolean playing = isPlayingThisPlaylist() && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // An empty now-playing text, or another list playing, shows the no-track string.
        String title = isPlayingThisPlaylist() ? audioService.getNowPlayingText() : "";
        ((TextView) findViewById(R.id.track_title)).setText(title.length() > 0 ? title : getString(R.string.no_track));
        // Rows show the playing track; a list still being loaded has none yet.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void playTrackAt(int index) {
        // Does nothing until both the list and the service exist, or when the index is out of
        // range.
        if (playlist != null && playlist.isValidIndex(index) && audioService != null) {
            // The service takes this list with the chosen index set on it, startIndex 0 and no
            // autoplay; the play intent then names the track.
            playlist.setCurrentIndex(index);
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The action and the class come from the service itself, so the intent reaches it.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
            startService(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // The buttons do nothing until both the service and the list exist.
        if (audioService == null || playlist == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Plays the list's current track, or track 0 when none is current (-1); for example,
            // current index 3 plays row 3.
            playTrackAt(playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
        } else if (id == R.id.pause) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (isPlayingThisPlaylist()) {
            // While this list plays, Prev and Next go to the service as its own actions.
            String action = id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, audioService.getClass()));
        } else {
            // Not playing: only the list's current track moves.
            if (id == R.id.prev) {
                playlist.previous();
            } else {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            refreshPlaylistView();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A row tap plays that row, with the same checks as Play.
        playTrackAt(position);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's item, and the item id carries the row's position, which
            // onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both the group and a valid row must match; any other item goes to the platform.
        if (item.getGroupId() == 6 && playlist != null && playlist.getItem(item.getItemId()) != null) {
            pendingTrack = playlist.getItem(item.getItemId());
            // The lookup starts when the progress dialog is prepared, in onPrepareDialog, not
            // here.
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // This screen offers refreshing its list, when the list is built from a remote one.
        for (int id : new int[] {R.id.share, R.id.shuffle_mode, R.id.repeat_mode, R.id.goto_current_track, R.id.stop}) {
            menu.removeItem(id);
        }
        if (playlistExpandable) {
            // Kept so the spin can be started and stopped later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spin asked for before the menu existed starts now.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh always rebuilds the list from the resource arrays and saves it, whatever
            // file is saved already.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startRefreshAnimation() {
        // Without the menu yet, onCreateOptionsMenu starts it.
        refreshAnimating = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The view is inflated without a parent; the dialog supplies its container.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so later preparations
                            // leave the views as they are until new info is set.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup, and the next request builds a fresh dialog.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                    }
                    pendingTrack = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The views are filled only for new info; the helpers set the texts before showDialog.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            // The order matches TRACK_INFO_SECTIONS row by row: artist, album, year, status,
            // description.
            String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
            // A section without text is hidden: heading, line and text.
            for (int i = 0; i < texts.length; i++) {
                // For example, artist "" and year "1999": the artist's heading, line and text are
                // hidden, and the year's are shown.
                int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
                for (int viewId : TRACK_INFO_SECTIONS[i]) {
                    trackInfoView.findViewById(viewId).setVisibility(visibility);
                }
                ((TextView) trackInfoView.findViewById(TRACK_INFO_SECTIONS[i][2])).setText(texts[i]);
            }
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted, so the scroll runs after the view has been laid out with its new text.
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Each preparation of the progress dialog starts one lookup. Because a cancel removes
            // the dialog, the next showDialog creates and prepares it afresh.
            startTrackInfoLookup();
        }
    }

    /** Looks up the pending track's info: a live stream's status page, or a file's tags. */
    private void startTrackInfoLookup() {
        // The item is read once, so a later change to pendingTrack does not affect this lookup.
        final AudioItem item = pendingTrack;
        if (item == null) {
            // Nothing to look up, as after a cancel: the progress dialog goes and the user is told.
            handler.post(new Audio467748ToastTask(this));
        } else if (item.source.isLive()) {
            // A status page known to be bad is not asked for again.
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                MetadataHtmlTask task = new MetadataHtmlTask(new Audio467748MetadataCallback(this, item));
                currentTask = task;
                // A stream's uri is the status page that is asked for.
                task.execute(item.uri);
            } else {
                // Passing empty metadata makes showTrackInfo show no status lines.
                showTrackInfo(item, TrackMetadata.empty());
            }
        } else if (item.isAsset()) {
            AssetLoadTask task = new AssetLoadTask(new Audio467748TrackInfoCallback(this, item));
            currentTask = task;
            try {
                // For a list with a folder, assets are opened inside it: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                String folder = playlist.folder;
                // openFd throws IOException when the asset cannot be opened as a descriptor.
                task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
            } catch (IOException e) {
                // Posted, so the progress dialog is not removed while it is being prepared.
                currentTask = null;
                pendingTrack = null;
                handler.post(new Audio467748ShowTrackInfoTask(this, item));
            }
        } else {
            // Items that are neither live nor assets have their tags read from their uri.
            MetadataFetchTask task = new MetadataFetchTask(new Audio467748TrackInfoCallback(this, item));
            currentTask = task;
            task.execute(item.uri);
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

    /** Shows a live stream's info: its title and song, and its status lines when there are any. */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The lookup state is cleared at once; the dialog work is posted to the UI thread.
        dismissDownloadingTrackInfoDialog();
        hideRefreshButton();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog is removed first, so the two dialogs never show together.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // empty() is compared by identity; only a real result adds the song and the status
                // lines.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (metadata.getStreamTitle().length() > 0) {
                        // For example, title "Radio" and stream title "Song" give "Radio", two
                        // line separators, then "Song".
                        trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
                    }
                    // A status of 0 reads as offline and any other value as online; listeners,
                    // peak, maximum and bitrate follow, one per line.
                    trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // These are always empty for a live stream, so their sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                setTrackInfoText();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }
}

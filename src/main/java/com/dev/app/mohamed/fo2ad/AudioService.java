/*
 * Three paths drive the MediaPlayer life cycle. onStartCommand turns action intents into play,
 * pause, stop, prev and next. Bound screens call setPlaylist, setAutoPlay, seekTo and the getters
 * directly. Playlist managers reach the running instance through the static onPlaylistLoaded and
 * onPlaylistExpanded. Every state change goes through setState, which mirrors the state into the
 * playlist, broadcasts it, and starts or stops both the foreground notification and the
 * once-a-second position updates. A new MediaPlayer is made for every track.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The player: plays the tracks of one playlist with a MediaPlayer, in the foreground while playing,
 * and reports its state, position and now-playing text through local broadcasts. Screens bind it to
 * hand it their playlist; the play/pause/stop/prev/next actions are sent with startService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Stopped, Preparing, Paused, Playing }

  private static final String PREFIX = "com.dev.app.mohamed.fo2ad.";

  public static final String ACTION_START = PREFIX + "audio.action.START";

  public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";

  public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";

  public static final String ACTION_STOP = PREFIX + "audio.action.STOP";

  public static final String ACTION_PREV = PREFIX + "audio.action.PREV";

  public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

  public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

  public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

  public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";

  public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";

  public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";

  public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

  public static final String EXTRA_STATE = PREFIX + "extra.STATE";

  public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";

  public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";

  public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

  public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";

  public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";

  public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";

  public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";

  public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  private static final String CHANNEL_ID = PREFIX + "audio";

  private static final int NOTIFICATION_ID = 4677;

  /** The running service, for the managers' static hooks. */
  private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

  /** Index to play when the playlist is handed over with auto-play on; screens reset it to 0. */
  public int startIndex;

  /**
   * Null until a screen hands one over or a pending playlist arrives; most commands do nothing
   * while it is null.
   */
  private Playlist playlist;

  /**
   * Null between releasePlayer and the next playCurrent; a new instance is made for every track.
   */
  private MediaPlayer player;

  private PlaybackState state = PlaybackState.Stopped;

  /**
   * Set in onPrepared and cleared by releasePlayer. Position, duration, seek, pause and resume all
   * check it, because MediaPlayer does not allow those calls before preparation.
   */
  private boolean prepared;

  private boolean streaming;

  /**
   * Kept from the last intent that carried EXTRA_PLAYER_TYPE and echoed in every state broadcast.
   */
  private int playerType;

  /** A PLAY for a playlist this service does not hold waits here until the playlist is loaded. */
  private String pendingPlaylistId;

  /**
   * -1 means no index was asked for, in which case playPending starts at 0.
   */
  private int pendingIndex = -1;

  private LocalBroadcastManager broadcastManager;

  /**
   * Bound to the main looper, so playlist deliveries from worker threads and the position updates
   * all run on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Reposts itself every 1000 ms only while Playing. setState removes it on each change and posts
   * it again only for Playing, so a single chain runs.
   */
  private final Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      if (state == PlaybackState.Playing) {
        final Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcastManager.sendBroadcast(intent);
        handler.postDelayed(this, 1000L);
      }
    }
  };

  /** Called by a playlist manager (on its worker thread) once it has read a playlist file. */
  public static void onPlaylistLoaded(final Playlist playlist) {
    deliver(playlist);
  }

  /** Called by a playlist manager once it has expanded a playlist. */
  public static void onPlaylistExpanded(final Playlist playlist) {
    deliver(playlist);
  }

  /**
   * With no running service the playlist is dropped. Otherwise the work hops to the main thread,
   * where playPending uses the playlist only if a PLAY is waiting for it.
   */
  private static void deliver(final Playlist playlist) {
    final AudioService service = running.get();
    if (service != null && playlist != null) {
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          service.playPending(playlist);
        }
      });
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Registers this instance for the static hooks; the weak reference keeps the static field from
    // holding a destroyed service.
    running = new WeakReference<AudioService>(this);
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    handler.removeCallbacksAndMessages(null);
    // Clears the reference only if it still points here, so a newer instance stays registered.
    if (running.get() == this) {
      running.clear();
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    final String action = intent != null ? intent.getAction() : null;
    if (action == null) {
      // Null intents and intents without an action are ignored.
      return START_NOT_STICKY;
    }
    // Without the extra, the previous player type is kept.
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    if (ACTION_PLAY.equals(action)) {
      final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      // PLAY branches in order: a playlist id other than the held one is loaded first, an index
      // plays that track, and a paused player resumes. Otherwise the current track plays from the
      // start, or the first track if no index is set. Example: PLAY with index 2 and the held
      // playlist's id jumps straight to track 2.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
        requestPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
      }
      else if (index >= 0 && playlist != null) {
        playlist.setCurrentIndex(index);
        playCurrent();
      }
      else if (state == PlaybackState.Paused) {
        resume();
      }
      else if (playlist != null) {
        if (playlist.getCurrentIndex() == -1) {
          playlist.setCurrentIndex(0);
        }
        playCurrent();
      }
    }
    else if (ACTION_PAUSE.equals(action)) {
      pause();
    }
    else if (ACTION_STOP.equals(action)) {
      stop();
    }
    else if (ACTION_PREV.equals(action) && playlist != null) {
      playlist.previous();
      playCurrent();
    }
    else if (ACTION_NEXT.equals(action) && playlist != null) {
      // NEXT plays only when advance reports a move; otherwise the current track keeps playing.
      if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
        playCurrent();
      }
    }
    return START_NOT_STICKY;
  }

  private void requestPlaylist(final String playlistId, final int index, final PendingIntent loadIntent) {
    // Only one pending request is held, so a newer PLAY for another playlist replaces it.
    pendingPlaylistId = playlistId;
    pendingIndex = index;
    if (loadIntent != null) {
      try {
        // send fires the caller's load intent and returns at once; the playlist comes back later
        // through the static hooks.
        loadIntent.send();
      }
      catch (final PendingIntent.CanceledException e) {
        // A cancelled intent is reported by an error broadcast while the pending id stays set.
        broadcastError(e.toString());
      }
    }
  }

  private void playPending(final Playlist loaded) {
    // A playlist with another id or with no tracks is ignored, and the request keeps waiting.
    if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.size() > 0) {
      pendingPlaylistId = null;
      setPlaylist(loaded);
      playlist.setCurrentIndex(pendingIndex >= 0 ? pendingIndex : 0);
      playCurrent();
    }
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPrevAction() {
    return ACTION_PREV;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(final Playlist playlist) {
    this.playlist = playlist;
    if (playlist != null) {
      // The new playlist takes the current state at once, because setState updates only the
      // playlist already held.
      playlist.playbackState = state;
    }
  }

  /** With auto-play on, the held playlist starts playing at startIndex. */
  public void setAutoPlay(final boolean autoPlay) {
    // Nothing happens when auto-play is off, no playlist is held or startIndex is out of range.
    if (autoPlay && playlist != null && playlist.isValidIndex(startIndex)) {
      playlist.setCurrentIndex(startIndex);
      playCurrent();
    }
  }

  public AudioItem getCurrentItem() {
    return playlist != null ? playlist.getCurrentItem() : null;
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  public boolean isPrepared() {
    return prepared;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** The current track is played from the network rather than from a local file. */
  public boolean isStreaming() {
    return streaming;
  }

  public String getNowPlayingText() {
    final AudioItem item = getCurrentItem();
    return item != null ? item.title : "";
  }

  /** The position in ms, or -1 when no track is prepared. */
  public int getPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  /** The length in ms, or -1 when it is unknown (nothing prepared, or a live stream). */
  public int getDuration() {
    final AudioItem item = getCurrentItem();
    if (!prepared || (item != null && item.source.isLive())) {
      return -1;
    }
    final int duration = player.getDuration();
    // A non-positive length from MediaPlayer is also mapped to -1.
    return duration > 0 ? duration : -1;
  }

  public void seekTo(final int position) {
    if (prepared) {
      player.seekTo(position);
    }
  }

  public void setRepeatMode(final Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  private void playCurrent() {
    final AudioItem item = getCurrentItem();
    // With no playlist or no current track, playback stops instead of a player being started.
    if (item == null) {
      stop();
      return;
    }
    // The old player is released first, so its late callbacks fail the mp == player checks.
    releasePlayer();
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (item.isAsset()) {
        final String folder = playlist.folder;
        // Asset tracks are opened under the playlist's folder when it has one: folder f and uri
        // 1.mp3 open f/1.mp3, and with no folder the uri is used as is.
        final AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // setDataSource has taken what it needs from the descriptor by the time it returns, so the
        // descriptor is closed here.
        fd.close();
        streaming = false;
      }
      else {
        // Cacheable tracks play from the shared cache when a pinned, existing file is found;
        // everything else streams from its uri and sets streaming.
        final String cached = item.isCacheable() ? AudioCacheMap.shared().cachedFile(item.uri) : null;
        streaming = cached == null;
        player.setDataSource(streaming ? item.uri : cached);
      }
      // Preparing and the new track are broadcast before prepareAsync, so screens show the track
      // while it loads.
      setState(PlaybackState.Preparing);
      broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
      broadcastNowPlayingText();
      player.prepareAsync();
    }
    catch (final IOException | RuntimeException e) {
      // Failures opening the data source, whether IOException or runtime exceptions from
      // MediaPlayer, end in Stopped with an error broadcast naming the track.
      releasePlayer();
      setState(PlaybackState.Stopped);
      broadcastError(getString(R.string.error_unable_to_play, item.title));
    }
  }

  private void resume() {
    // Only a prepared, paused player resumes; in any other state the call is ignored.
    if (prepared && state == PlaybackState.Paused) {
      player.start();
      setState(PlaybackState.Playing);
    }
  }

  private void pause() {
    if (prepared && state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    releasePlayer();
    setState(PlaybackState.Stopped);
  }

  private void releasePlayer() {
    prepared = false;
    streaming = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(final MediaPlayer mp) {
    // Callbacks from a player released earlier are ignored.
    if (mp != player) {
      return;
    }
    prepared = true;
    player.start();
    setState(PlaybackState.Playing);
  }

  @Override
  public void onCompletion(final MediaPlayer mp) {
    // At the end of a track, advance decides with TRACK_ENDED whether another one plays; if it
    // returns false, playback stops.
    if (mp == player && playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
      playCurrent();
    }
    else {
      stop();
    }
  }

  @Override
  public boolean onError(final MediaPlayer mp, final int what, final int extra) {
    // The item is read before stop so its title can go into the message.
    final AudioItem item = getCurrentItem();
    stop();
    broadcastError(getString(R.string.error_unable_to_play, item != null ? item.title : ""));
    // Returning true tells MediaPlayer the error was handled, so onCompletion is not also called.
    return true;
  }

  private void setState(final PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playbackState = newState;
    }
    final Intent intent = broadcast(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    broadcastManager.sendBroadcast(intent);
    handler.removeCallbacks(positionUpdater);
    if (newState == PlaybackState.Playing) {
      // startForeground runs on every change to Playing, which also refreshes the notification's
      // title.
      startForeground(NOTIFICATION_ID, buildNotification());
      handler.post(positionUpdater);
    }
    else if (newState == PlaybackState.Stopped) {
      // Paused and Preparing keep the foreground notification; only Stopped removes it.
      stopForeground(true);
    }
  }

  private android.app.Notification buildNotification() {
    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26; the channel is created on every build, which
    // the system accepts for an existing channel.
    if (Build.VERSION.SDK_INT >= 26 && manager != null) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getNowPlayingText())
        .setOngoing(true);
    if (playlist != null && playlist.ownerClassName != null) {
      // Tapping the notification opens the activity the playlist names, marked fromNotification,
      // and SINGLE_TOP reuses it when it is already on top.
      final Intent open = new Intent().setClassName(this, playlist.ownerClassName);
      open.putExtra("fromNotification", true);
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
    }
    return builder.build();
  }

  private void broadcastNowPlayingText() {
    final Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(final String message) {
    final Intent intent = broadcast(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcastManager.sendBroadcast(intent);
  }

  private static Intent broadcast(final String action) {
    final Intent intent = new Intent(action);
    // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
    // match.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }
}

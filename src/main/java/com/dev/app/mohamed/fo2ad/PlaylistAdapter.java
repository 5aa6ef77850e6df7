/*
 * Binds each track of a Playlist to a row and keeps the rows in step with the audio cache and the
 * player. onCreateViewHolder wires a tap to the click listener, and a long press to the long-click
 * listener followed by addRowItems; both read the row's adapter position when the event happens.
 * onBindViewHolder and addRowItems take a row's state from the same two sources: the playlist's
 * current index and playback state (through playState), and the shared AudioCacheMap entry for the
 * track's uri. While the RecyclerView is attached to a window, a local broadcast receiver listens
 * for cache broadcasts and redraws every row; setPlaylist also redraws everything.
 */
package com.dev.app.mohamed.fo2ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title, description and the track's play or download
 * state; the current track in bold). A tap plays the row; a long press opens its context menu: the
 * screen's own items, then the cache and player items that apply to the row (groups 11 to 19).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  /**
   * Receives the adapter position of a tapped row, read at tap time.
   */
  public interface ItemClickListener {
    void onItemClick(int position);
  }

  /**
   * Fills the long-pressed row's context menu before the adapter appends its own cache and player
   * items.
   */
  public interface ItemLongClickListener {
    void onCreateContextMenu(ContextMenu menu, int position);
  }

  /**
   * Prefix of the cache actions; the receiver below listens for its STATUS_CHANGE, DOWNLOADED,
   * DELETED and LOADED actions.
   */
  private static final String CACHE_BROADCAST = "com.dev.app.mohamed.fo2ad.AudioCache.broadcast.";

  private final Context context;

  private final ItemClickListener clickListener;

  private final ItemLongClickListener longClickListener;

  /**
   * Inflated for every row, so it must contain the row_title, row_description and row_status
   * TextViews that RowHolder looks up.
   */
  private final int rowLayoutRes;

  /**
   * May be null, in which case the list has no rows and getItem returns null; replaced through
   * setPlaylist.
   */
  private Playlist playlist;

  /**
   * Keeps the row's three text views so binding does not search the view tree each time.
   */
  static final class RowHolder extends RecyclerView.ViewHolder {

    final TextView title;

    final TextView description;

    final TextView status;

    RowHolder(final View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
      status = (TextView) row.findViewById(R.id.row_status);
    }
  }

  public PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ItemLongClickListener longClickListener,
      final Playlist playlist, final int rowLayoutRes) {
    this.context = context;
    this.clickListener = clickListener;
    this.longClickListener = longClickListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  /**
   * Swaps the whole playlist and rebinds every row, since no per-row change is known.
   */
  public void setPlaylist(final Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * Null when no playlist is set; otherwise whatever Playlist.getItem gives for the position.
   */
  public AudioItem getItem(final int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  /** Redraws the rows when a track's download state changes or the cache file is read. */
  private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Any cache broadcast may change any row's status text, so all rows are rebound rather than
      // one.
      notifyDataSetChanged();
    }
  };

  /** Listens to the cache while the list is on screen. */
  private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
    @Override
    public void onViewAttachedToWindow(final View list) {
      // The filter also lists CATEGORY_DEFAULT, so broadcasts that carry that category still
      // match.
      final IntentFilter filter = new IntentFilter(CACHE_BROADCAST + "STATUS_CHANGE");
      filter.addAction(CACHE_BROADCAST + "DOWNLOADED");
      filter.addAction(CACHE_BROADCAST + "DELETED");
      filter.addAction(CACHE_BROADCAST + "LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onViewDetachedFromWindow(final View list) {
      // Pairs with the registration above, so the receiver is registered only while the list is on
      // screen.
      LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }
  };

  @Override
  public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
    // This listener reports only later attach and detach events.
    recyclerView.addOnAttachStateChangeListener(windowListener);
    // If the list is already on screen, no attach event will come, so registration happens here at
    // once; without it the rows would not follow the cache until the list was detached and
    // reattached.
    if (ViewCompat.isAttachedToWindow(recyclerView)) {
      windowListener.onViewAttachedToWindow(recyclerView);
    }
  }

  @Override
  public int getItemCount() {
    // Zero rows when no playlist is set, so onBindViewHolder is never called without one.
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Read at click time rather than captured at creation, because the holder is reused for
        // other rows; NO_POSITION means the row is leaving or the data is mid-change, and the tap
        // is ignored.
        final int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
          clickListener.onItemClick(position);
        }
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        final int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
          // The screen's items are added first and the cache and player items after them, which
          // fixes their order in the menu.
          longClickListener.onCreateContextMenu(menu, position);
          addRowItems(menu, position);
        }
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(final RowHolder holder, final int position) {
    final AudioItem item = getItem(position);
    holder.title.setText(item.title);
    // Only the current track's title is bold; the bold moves only when the rows are rebound.
    holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    holder.description.setText(item.description);
    // statusText gives a string resource id or 0. A 0 hides the status view entirely rather than
    // leaving an empty line.
    final int status = statusText(item, position);
    holder.status.setText(status != 0 ? context.getString(status) : "");
    holder.status.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
  }

  /**
   * Only the current index carries the playlist's playback state. Every other row counts as
   * Stopped, so at most one row shows playing or paused.
   */
  private AudioService.PlaybackState playState(final int position) {
    return playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
  }

  /**
   * Player state wins over cache state: Playing or Preparing shows playing, Paused shows paused.
   * Otherwise a pinned entry shows downloaded, a queued or downloading entry shows its own text,
   * and anything else gives 0 (no status). Example: a track that is not current, pinned and queued
   * shows downloaded, because pinned is checked first.
   */
  private int statusText(final AudioItem item, final int position) {
    switch (playState(position)) {
      case Playing:
      case Preparing:
        return R.string.status_playing;
      case Paused:
        return R.string.status_paused;
      default:
        break;
    }
    // The entry is looked up by the track's uri, and its fields are read without a null check.
    final CacheItem cached = AudioCacheMap.shared().getItem(item.uri);
    if (cached.pinned) {
      return R.string.status_downloaded;
    }
    switch (cached.state) {
      case QUEUED:
        return R.string.status_queued;
      case DOWNLOADING:
        return R.string.status_downloading;
      default:
        return 0;
    }
  }

  /** The cache and player items the screen handles, where they apply to the row. */
  protected void addRowItems(final ContextMenu menu, final int position) {
    // Null when no playlist is set, so no cache or player items are added.
    final AudioItem item = getItem(position);
    if (item == null) {
      return;
    }
    final CacheItem cached = AudioCacheMap.shared().getItem(item.uri);
    // Queued counts as downloading: both offer cancel and hide the download items.
    final boolean downloading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
    // Download items appear only for cacheable, non-live tracks that are neither pinned nor
    // already queued or downloading.
    if (item.isCacheable() && !item.source.isLive() && !cached.pinned && !downloading) {
      // The group id names the action and the item id carries the row position, so the screen's
      // menu handler can read both back.
      menu.add(11, position, 0, R.string.menu_download_and_play);
      menu.add(12, position, 0, R.string.menu_download);
    }
    if (downloading) {
      menu.add(13, position, 0, R.string.menu_cancel_download);
    }
    final AudioService.PlaybackState state = playState(position);
    // Preparing is not active, so a preparing current track gets Play and no Stop; it gets Rewind
    // only when pinned.
    final boolean active = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused;
    // Paused gives Resume (15), Playing gives neither Resume nor Play, and every other state gives
    // Play (14). Example: Playing yields groups 16, 17 and 18; Paused yields 15, 17 and 18.
    if (state == AudioService.PlaybackState.Paused) {
      menu.add(15, position, 0, R.string.menu_resume);
    }
    else if (!active) {
      menu.add(14, position, 0, R.string.menu_play);
    }
    if (state == AudioService.PlaybackState.Playing) {
      menu.add(16, position, 0, R.string.menu_pause);
    }
    if (active) {
      menu.add(17, position, 0, R.string.menu_stop);
    }
    // Example: a stopped, pinned track gets Play, Rewind and Delete download (groups 14, 18 and
    // 19).
    if (active || cached.pinned) {
      menu.add(18, position, 0, R.string.menu_rewind);
    }
    if (cached.pinned) {
      menu.add(19, position, 0, R.string.menu_delete_download);
    }
  }
}

/*
 * Keeps no row state of its own beyond the playlist reference: each bind and each menu opening
 * reads the row's track from the playlist and its cache entry from the shared cache anew. Holders
 * forward taps and long presses to the two listener interfaces with the row's current adapter
 * position. A null playlist shows no rows, and setPlaylist swaps the list and redraws it.
 */
package com.syriVan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each shows its track's title and its state as the shared
 * download cache gives it, and is highlighted while current. A tap is handed to the click listener;
 * a long press opens the row's context menu with the cache and playback entries its state allows,
 * each with the row's position as its id, and then the menu listener's own entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
  public interface TrackClickListener {
    void onTrackClick(int _position);
  }

  public interface TrackMenuListener {
    void onCreateTrackMenu(ContextMenu _menu, int _position);
  }

  /**
   * These values go in as the group id of Menu.add, with the row position as the item id, so a
   * handler tells the action by getGroupId() and the row by getItemId().
   */
  static final int MENU_DOWNLOAD_AND_PLAY = 11;
  static final int MENU_DOWNLOAD = 12;
  static final int MENU_STOP_DOWNLOAD = 13;
  static final int MENU_GOTO_TRACK = 14;
  static final int MENU_GOTO_CURRENT_TRACK = 15;
  static final int MENU_PAUSE = 16;
  static final int MENU_STOP = 17;
  static final int MENU_RESTART = 18;
  static final int MENU_DELETE_DOWNLOAD = 19;

  final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView status;

    RowHolder(View _row) {
      super(_row);
      title = _row.findViewById(R.id.title);
      status = _row.findViewById(R.id.status);
      _row.setOnClickListener(this);
      _row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View _view) {
      clickListener.onTrackClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu _menu, View _view, ContextMenu.ContextMenuInfo _menuInfo) {
      // The position is read when the menu opens, not when the row was bound, so it matches the
      // row's place in the current list.
      final int position = getAdapterPosition();
      final AudioItem item = getItem(position);

      if (item == null) {
        return;
      }

      final CacheItem cached = cacheItem(item);
      final boolean current = playlist.isCurrentTrack(position);
      // Started means the current track with the player paused or playing; for example, the
      // current, downloadable, downloaded track paused at position 0 gets Download and play, Go to
      // current track, Stop, Restart and Delete download, but no Pause.
      final boolean started = current && playlist.playerState != AudioService.PlayerState.Stopped;

      if (item.isDownloadable()) {
        _menu.add(MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);

        // A queued or running download offers Stop download instead of Download, whatever the
        // downloaded flag says.
        if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
          _menu.add(MENU_STOP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_stop_download);
        } else if (!cached.downloaded) {
          _menu.add(MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
        }
      }

      _menu.add(current ? MENU_GOTO_CURRENT_TRACK : MENU_GOTO_TRACK, position, Menu.NONE,
          current ? R.string.audio_context_menu_goto_current_track : R.string.audio_context_menu_goto_track);

      if (started && playlist.playerState != AudioService.PlayerState.Paused) {
        _menu.add(MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
      }

      if (started) {
        _menu.add(MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
      }

      // Restart also shows for a track that is not started but has a saved position above zero.
      if (started || cached.position > 0) {
        _menu.add(MENU_RESTART, position, Menu.NONE, R.string.audio_context_menu_restart);
      }

      if (cached.downloaded) {
        _menu.add(MENU_DELETE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_delete_download);
      }

      menuListener.onCreateTrackMenu(_menu, position);
    }
  }

  private final Context context;
  private final TrackClickListener clickListener;
  private final TrackMenuListener menuListener;
  private final int rowLayout;
  /**
   * Status labels, one per CacheState in ordinal order; onBindViewHolder indexes them by ordinal,
   * so the array and the enum must keep the same order and length.
   */
  private final String[] states;
  private Playlist playlist;

  public PlaylistAdapter(Context _context, TrackClickListener _clickListener, TrackMenuListener _menuListener, Playlist _playlist, int _rowLayout) {
    context = _context;
    clickListener = _clickListener;
    menuListener = _menuListener;
    playlist = _playlist;
    rowLayout = _rowLayout;
    states = _context.getResources().getStringArray(R.array.audio_cache_states);
  }

  public void setPlaylist(Playlist _playlist) {
    playlist = _playlist;
    // The new list may differ in length and order, so every row is redrawn.
    notifyDataSetChanged();
  }

  /** The track of the row, or null when there is none. */
  public AudioItem getItem(int _position) {
    return playlist != null ? playlist.getItem(_position) : null;
  }

  /** The track's entry in the download cache that every screen selects. */
  private static CacheItem cacheItem(AudioItem _item) {
    final AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_CACHE);
    // Without a shared cache the row reads as the empty entry, so binding and menus never get a
    // null entry from here.
    return cache != null ? cache.getItem(_item.url) : CacheItem.empty();
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup _parent, int _viewType) {
    return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, _parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder _holder, int _position) {
    final AudioItem item = playlist.getItem(_position);
    final CacheItem cached = cacheItem(item);
    String status = states[cached.state.ordinal()];

    // A state whose label is empty falls back to the DOWNLOADED label when the file is on disk, so
    // a downloaded track with a blank state label still reads as downloaded.
    if (status.length() == 0 && cached.downloaded) {
      status = states[CacheItem.CacheState.DOWNLOADED.ordinal()];
    }

    _holder.title.setText(item.getDisplayTitle());
    _holder.status.setText(status);
    // Each bind sets activation again, since a recycled row keeps the value from its last track.
    _holder.itemView.setActivated(_position == playlist.getCurrentIndex());
  }
}

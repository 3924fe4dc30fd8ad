package com.syriVan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks; the screens bind it through a ServiceBinder, and the playlist managers
 * report loaded playlists to it.
 */
public class AudioService extends Service {
  public enum PlayerState {
    Preparing,
    Playing,
    Paused,
    Stopped
  }

  /** The playlist a manager loaded last, which a delayed PLAY waits for. */
  private static volatile Playlist loadedPlaylist;

  /** Called on a manager's worker thread, before its PLAYLIST_LOADED broadcast. */
  public static void onPlaylistLoaded(Playlist _playlist) {
    loadedPlaylist = _playlist;
  }

  /**
   * Called on a manager's worker thread with the playlist as it was before expanding. The service
   * keeps playing the list it holds; the screen hands it the expanded one with its current track.
   */
  public static void onPlaylistExpanded(Playlist _playlist) {
  }

  @Override
  public IBinder onBind(Intent _intent) {
    return new ServiceBinder<>(this);
  }
}

/*
 * Owns a single MediaPlayer and drives it through the playlist it was handed: play picks the
 * track, prepares it asynchronously and onPrepared starts it, while onCompletion asks the playlist
 * for the next track. Every change of state, track, position or now-playing text goes out as a
 * local broadcast. A PLAY for a playlist the service does not hold is parked in pendingPlaylistId
 * and pendingIndex until the manager's PLAYLIST_LOADED broadcast and the static loadedPlaylist
 * deliver it.
 */
package com.syriVan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with a MediaPlayer: a bundled asset under the playlist folder, a
 * file, a remote file or a live stream, moving on by the playlist's repeat and shuffle modes when a
 * track ends. The screens bind it through a ServiceBinder, hand it their playlist and send it the
 * actions below; it reports to them by local broadcasts. A PLAY that names a playlist the service
 * does not hold (a finished download's, sent after the screen is gone) has the manager load it
 * first.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  public enum PlayerState {
    Preparing,
    Playing,
    Paused,
    Stopped
  }

  private static final String ACTION_PLAY = "com.syriVan.audio.action.PLAY";
  private static final String ACTION_PAUSE = "com.syriVan.audio.action.PAUSE";
  private static final String ACTION_STOP = "com.syriVan.audio.action.STOP";
  private static final String ACTION_PREVIOUS = "com.syriVan.audio.action.PREVIOUS";
  private static final String ACTION_NEXT = "com.syriVan.audio.action.NEXT";
  private static final String EXTRA_TRACK_INDEX = "com.syriVan.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.syriVan.extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = "com.syriVan.extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.syriVan.extra.PLAYLIST_MANAGER_PREFIX";
  private static final String EXTRA_TITLE = "com.syriVan.extra.TITLE";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.syriVan.extra.PLAYLIST_LOAD_INTENT";

  /** The playlist a manager loaded last, which a delayed PLAY waits for. */
  private static volatile Playlist loadedPlaylist;

  /** Which of the caller's playlists the service plays; the screens hand it one, so it stays 0. */
  public int playlistIndex;
  private Playlist playlist;
  /** Whether the playlist starts again from its first track when it has ended. */
  private boolean requeue;
  private MediaPlayer player;
  /**
   * Change it only through setState, which also copies it into the playlist and broadcasts it.
   */
  private PlayerState state = PlayerState.Stopped;
  /**
   * The track the player was set up with; play compares against it to resume rather than restart,
   * and stop and onCompletion clear it.
   */
  private AudioItem currentItem;
  private String trackTitle;
  private boolean streaming;
  /**
   * Echoed in every state broadcast; a PLAY without the extra keeps the previous value.
   */
  private int playerType;
  /**
   * Non-null only while a PLAY waits for its playlist to load; the receiver clears it once it
   * plays, so later loads are ignored.
   */
  private String pendingPlaylistId;
  private int pendingIndex;
  private BroadcastReceiver loadedReceiver;
  private LocalBroadcastManager broadcastManager;

  /** Called on a manager's worker thread, before its PLAYLIST_LOADED broadcast. */
  public static void onPlaylistLoaded(Playlist _playlist) {
    // The write must land before the broadcast, since the receiver in waitForPlaylist reads this
    // field when the broadcast arrives and ignores it if the ids differ.
    loadedPlaylist = _playlist;
  }

  /**
   * Called on a manager's worker thread with the expanded playlist. The service keeps playing the
   * list it holds; the screen hands it the expanded one with its current track.
   */
  public static void onPlaylistExpanded(Playlist _playlist) {
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public IBinder onBind(Intent _intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent _intent, int _flags, int _startId) {
    final String action = _intent != null ? _intent.getAction() : null;

    if (ACTION_PLAY.equals(action)) {
      playerType = _intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      final int index = _intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      final String playlistId = _intent.getStringExtra(EXTRA_PLAYLIST_ID);

      // A playlist id that differs from the held playlist's, or no playlist held yet, means the
      // track index belongs to a list that must be loaded first; without an id the index applies
      // to the held playlist.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
        waitForPlaylist(playlistId, index, _intent);
      } else {
        play(index);
      }
    } else if (ACTION_PAUSE.equals(action)) {
      // Pause only acts while playing; a pause during preparation is ignored, so the track still
      // starts when onPrepared runs.
      if (state == PlayerState.Playing) {
        player.pause();
        setState(PlayerState.Paused);
      }
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (playlist != null && ACTION_PREVIOUS.equals(action)) {
      playlist.previous();
      play(playlist.getCurrentIndex());
    } else if (playlist != null && ACTION_NEXT.equals(action)) {
      // A MANUAL advance moves past the end back to the first track even under RepeatMode.OFF.
      playlist.advance(Playlist.AdvanceReason.MANUAL);
      play(playlist.getCurrentIndex());
    }

    return START_NOT_STICKY;
  }

  /**
   * Fires the intent that has the manager load the playlist, and plays the track once the manager
   * has broadcast it loaded.
   */
  private void waitForPlaylist(String _playlistId, int _index, Intent _intent) {
    pendingPlaylistId = _playlistId;
    pendingIndex = _index;
    // The title extra, when given, shows as now-playing text at once, before the playlist and its
    // track exist here.
    final String title = _intent.getStringExtra(EXTRA_TITLE);

    if (title != null) {
      trackTitle = title;
      sendNowPlayingText();
    }

    final String prefix = _intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);

    if (prefix != null) {
      // The receiver listens to the manager of the PLAY waited for last.
      if (loadedReceiver != null) {
        broadcastManager.unregisterReceiver(loadedReceiver);
      }

      loadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _context, Intent _broadcast) {
          final Playlist loaded = loadedPlaylist;

          // Loads of other playlists, or a second broadcast after the wait ended, fail this test
          // and are ignored.
          if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex);
          }
        }
      };
      final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastManager.registerReceiver(loadedReceiver, filter);
    }

    // Sending the manager's PendingIntent starts the load; without the prefix extra no receiver
    // waits, so no play follows the load.
    final PendingIntent load = _intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

    try {
      if (load != null) {
        load.send();
      }
    } catch (PendingIntent.CanceledException e) {
      // A cancelled PendingIntent means nothing will load the playlist, so the wait ends in an
      // error broadcast while pendingPlaylistId stays set.
      sendError(getString(R.string.error_no_playlist));
    }
  }

  /**
   * Plays the playlist's track at the index, or with no track chosen (-1) its first in play order; a
   * paused track at that index resumes.
   */
  private void play(int _index) {
    // -1 becomes a real index only when the playlist has no current track: advance then moves from
    // -1 to position 0 of the play order, so with shuffle order [2,0,1] it picks index 2. With a
    // current track set, -1 stays and getItem gives null.
    if (_index == -1 && playlist != null && playlist.getCurrentIndex() == -1 && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
      _index = playlist.getCurrentIndex();
    }

    final AudioItem item = playlist != null ? playlist.getItem(_index) : null;

    if (item == null) {
      sendError(getString(R.string.no_current_track));
      return;
    }

    playlist.setCurrentIndex(_index);

    // A track that is preparing or playing is left as it is; only a paused one resumes.
    if (state != PlayerState.Stopped && item.isSameTrack(currentItem)) {
      if (state == PlayerState.Paused) {
        player.start();
        setState(PlayerState.Playing);
      }

      return;
    }

    release();
    currentItem = item;
    trackTitle = item.getDisplayTitle();
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    // Looked up before the try: a remote track with a finished download plays from its cached file
    // instead of the network.
    final String downloadedPath = getDownloadedPath(item);

    try {
      if (item.isAsset()) {
        final AssetFileDescriptor asset = getAssets().openFd(item.getAssetPath(playlist.folder));
        player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        streaming = false;
      } else if (downloadedPath != null) {
        player.setDataSource(downloadedPath);
        streaming = false;
      } else {
        player.setDataSource(item.url);
        // Streaming means a url with a scheme other than file:; a plain path or a file: url plays
        // locally.
        streaming = item.url.contains("://") && !item.url.startsWith("file:");
      }

      player.prepareAsync();
    } catch (Exception e) {
      // A bad asset path, a missing file or a rejected url lands here; fail stops the service and
      // broadcasts the error, and no track-changed broadcast is sent.
      e.printStackTrace();
      fail(item);
      return;
    }

    final Intent changed = new Intent("com.syriVan.broadcast.TRACK_CHANGED");
    changed.putExtra(EXTRA_TRACK_INDEX, _index);
    broadcastManager.sendBroadcast(changed);
    setState(PlayerState.Preparing);
    sendNowPlayingText();
  }

  /** The track's file in the download cache that the screens select, or null when it has none. */
  static String getDownloadedPath(AudioItem _item) {
    final AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_CACHE);
    // Only REMOTE tracks are looked up, and only when the shared cache is present and marks the
    // url downloaded.
    return _item.isDownloadable() && cache != null && cache.getItem(_item.url).downloaded ? cache.getItemPath(_item.url) : null;
  }

  @Override
  public void onPrepared(MediaPlayer _player) {
    _player.start();
    setState(PlayerState.Playing);
  }

  /** Plays the next track by the playlist's repeat and shuffle modes, or stops at its end. */
  @Override
  public void onCompletion(MediaPlayer _player) {
    // COMPLETED goes first, which repeats under ONE_TRACK and wraps under ALL_TRACKS; only when it
    // reports the end does requeue add a MANUAL advance that wraps to the first track. With three
    // tracks, OFF and index 2, COMPLETED gives false and, with requeue, MANUAL moves to index 0.
    if (playlist != null && (playlist.advance(Playlist.AdvanceReason.COMPLETED)
        || requeue && playlist.advance(Playlist.AdvanceReason.MANUAL))) {
      // The ended track is no longer current, so a repeated one starts again from its beginning.
      currentItem = null;
      play(playlist.getCurrentIndex());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer _player, int _what, int _extra) {
    // Returning true marks the error handled, so the MediaPlayer does not call onCompletion
    // afterwards.
    fail(currentItem);
    return true;
  }

  private void fail(AudioItem _item) {
    stop();
    sendError(getString(R.string.unable_to_play, _item.title != null ? _item.title : _item.url));
  }

  private void stop() {
    release();
    currentItem = null;
    trackTitle = null;

    // The state and an empty now-playing text go out only on a real change, so a stop while
    // already stopped sends nothing and only calls stopSelf.
    if (state != PlayerState.Stopped) {
      setState(PlayerState.Stopped);
      sendNowPlayingText();
    }

    // The service ends itself once nothing plays; a bound screen keeps it alive until it unbinds.
    stopSelf();
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setState(PlayerState _state) {
    state = _state;

    if (playlist != null) {
      playlist.playerState = _state;
    }

    final Intent intent = new Intent("com.syriVan.broadcast.STATE_CHANGED");
    intent.putExtra("com.syriVan.extra.STATE", _state.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendNowPlayingText() {
    final Intent intent = new Intent("com.syriVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
    intent.putExtra("com.syriVan.extra.NOW_PLAYING_TEXT", trackTitle != null ? trackTitle : "");
    broadcastManager.sendBroadcast(intent);
  }

  private void sendError(String _message) {
    final Intent intent = new Intent("com.syriVan.broadcast.ERROR");
    intent.putExtra("com.syriVan.extra.ERROR_MESSAGE", _message);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onDestroy() {
    release();

    if (loadedReceiver != null) {
      broadcastManager.unregisterReceiver(loadedReceiver);
    }

    super.onDestroy();
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist _playlist) {
    playlist = _playlist;
  }

  public void setRequeue(boolean _requeue) {
    requeue = _requeue;
  }

  public PlayerState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlayerState.Playing;
  }

  public boolean isPaused() {
    return state == PlayerState.Paused;
  }

  public boolean isPreparing() {
    return state == PlayerState.Preparing;
  }

  /** Whether the current track plays from the network rather than from a file. */
  public boolean isStreaming() {
    return state != PlayerState.Stopped && streaming;
  }

  public boolean hasTrack() {
    return state != PlayerState.Stopped;
  }

  /** The position in the current track in milliseconds, or -1 before it is prepared. */
  public int getPosition() {
    // Stopped means no player and Preparing means a player not yet prepared, so both give -1
    // instead of asking it.
    return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
  }

  /** The length of the current track in milliseconds, or -1 before it is prepared. */
  public int getDuration() {
    return isPlaying() || isPaused() ? player.getDuration() : -1;
  }

  public void seekTo(int _position) {
    // Seeks are dropped unless the track is prepared; the broadcast lets screens update the shown
    // position.
    if (isPlaying() || isPaused()) {
      player.seekTo(_position);
      final Intent intent = new Intent("com.syriVan.broadcast.POSITION_CHANGED");
      intent.putExtra("com.syriVan.extra.SEEK_POSITION", _position);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /** The now-playing text: the current track's title, or the no-track label. */
  public String getTrackTitle() {
    return trackTitle != null ? trackTitle : getString(R.string.no_track);
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode _repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = _repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }
}

/*
 * Shows a track list screen that drives a bound audio playback service and a bound download cache
 * service, and keeps the list rows, seek bar, title and play controls in step with both. The
 * playlist is built straight from string-array resources, or comes from a playlist manager service
 * that loads, expands and saves it and reports back by local broadcast. When the service holds the
 * same playlist, the activity adopts the service's instance so both share one object. Receivers
 * registered in onStart and dropped in onStop bring playback state, position, title text, cache
 * changes and playlist results into the UI, while a background sync task reconciles each row's
 * cache entry with the files and the player. Row menus set sounds after the write-settings and
 * storage grants, share text, download, and open a track info dialog filled by background info
 * tasks; shuffle and repeat modes stored in preferences win over the playlist's own.
 */
package com.syriVan;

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
import android.text.format.DateUtils;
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

import com.syriVan.CacheItem.CacheState;
import com.syriVan.Playlist.AdvanceReason;
import com.syriVan.Playlist.ExpandMode;
import com.syriVan.Playlist.PlaylistExpander;
import com.syriVan.Playlist.RepeatMode;
import com.syriVan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio474328 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener {

  /**
   * Each context-menu value becomes the menu item's group id, while the item id carries the row
   * position; onContextItemSelected switches on the group id and reads the position back from the
   * item id.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_GOTO_TRACK = 14;
  private static final int CONTEXT_MENU_GOTO_CURRENT_TRACK = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESTART = 18;
  private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
  /**
   * Ids for the legacy showDialog mechanism: DIALOG_BUSY is a spinner shown while track info is
   * fetched, and DIALOG_TRACK_INFO shows the result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_BUSY = 3;
  /**
   * Passed to the playlist manager as MAX_AGE_MILLISECS.
   */
  private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;
  /**
   * Each value is stored as the pending request type and also sent as the permission request code,
   * so onRequestPermissionsResult can switch on it.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_SET_ALARM_SOUND = 3;
  /**
   * Actions and extras shared with the audio service; the five broadcast actions below are
   * registered to AudioServiceReceiver in onStart.
   */
  private static final String ACTION_STARTED =
      "com.syriVan.audio.action.START";
  private static final String ACTION_STATE_CHANGED =
      "com.syriVan.broadcast.STATE_CHANGED";
  private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
      "com.syriVan.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String ACTION_POSITION_CHANGED =
      "com.syriVan.broadcast.POSITION_CHANGED";
  private static final String ACTION_TRACK_CHANGED =
      "com.syriVan.broadcast.TRACK_CHANGED";
  private static final String ACTION_ERROR =
      "com.syriVan.broadcast.ERROR";
  private static final String EXTRA_NOW_PLAYING_TEXT =
      "com.syriVan.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_STATE =
      "com.syriVan.extra.STATE";
  private static final String EXTRA_TRACK_INDEX =
      "com.syriVan.extra.TRACK_INDEX";
  private static final String EXTRA_SEEK_POSITION =
      "com.syriVan.extra.SEEK_POSITION";
  private static final String EXTRA_ERROR_MESSAGE =
      "com.syriVan.extra.ERROR_MESSAGE";
  private static final String EXTRA_PLAYER_TYPE =
      "com.syriVan.extra.PLAYER_TYPE";
  /**
   * File name under which the playlist manager saves and loads the expanded playlist.
   */
  private static final String PLAYLIST_FILENAME =
      "Audio474328_playlist.json";
  /**
   * Kept in the ACTIVITY_PREFERENCES file as the enum name of the shuffle mode, so every screen
   * using that file sees the same choice.
   */
  private static final String PREF_PLAYLIST_MODE =
      "PLAYLIST_MODE";
  /**
   * These three keys live in getPreferences, the per-activity file, and are written together by
   * saveListPosition; restoreListPosition reads back only the list index.
   */
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  /**
   * Stored next to PREF_PLAYLIST_MODE as the enum name of the repeat mode.
   */
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  private static final String ACTIVITY_PREFERENCES =
      "com.syriVan.AudioActivity";
  /**
   * Static, so one checker answers isParentReachable for every instance of this screen.
   */
  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();
  private static boolean firstLaunch = true;
  /**
   * Brand used for the default share text; -1 until onCreate fills it from NameFormatter.
   */
  int brandId = -1;
  /**
   * Last toolbar swatch color, painted on the music controls bar by onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Builds share text: the title, then artist, album and year in parentheses, each only when
   * non-empty and joined by commas, wrapped in the listening_to string. With title "Song", no
   * artist, album "Live" and year "1999" the inner text is "Song (Live, 1999)". Without a title,
   * the URL alone is used. A null item, or one with neither title nor URL, gives an empty string,
   * which callers replace with a default.
   */
  private String buildNowPlayingText(AudioItem nowPlaying) {

    String track = "";
    if (nowPlaying != null) {

      String title = nowPlaying.title;
      if (title != null && title.length() > 0) {
        String artist = nowPlaying.artist;
        String album = nowPlaying.album;
        String year = nowPlaying.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          track = title + " (";
          if (hasArtist) {
            track += artist;
            if (hasAlbum) {
              track += ", " + album;
            }
            if (hasYear) {
              track += ", " + year;
            }
          } else {
            if (hasAlbum) {
              track += album;
              if (hasYear) {
                track += ", " + year;
              }
            } else {
              if (hasYear) {
                track += year;
              }
            }
          }
          track += ")";
        } else {
          track = title;
        }
        // A remote item also gets its URL after a space, e.g. "Song (Live, 1999)" followed by a
        // space and the item's URL.
        if (nowPlaying.isRemote()) {
          if (track.length() > 0) {
            track += " ";
          }
          track += nowPlaying.url;
        }
      } else {
        String url = nowPlaying.url;
        if (url != null && url.length() > 0) {
          track = nowPlaying.url;
        }
      }
    }
    return track.length() > 0 ? getString(R.string.listening_to, track) : "";
  }
  /**
   * Text last put in the title view. It is compared with the no_track string to decide whether a
   * title must be fetched or cleared, and it is saved across recreation.
   */
  private String statusText;
  /**
   * Set from the binder in audioConnection and cleared in onDestroy. It stays null until a bind
   * completes, so most code checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Holds the result of the cache bindService call until onStop unbinds and clears it.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * URL of the last live stream whose stats came back null. While a request is for that same URL,
   * the busy dialog skips the fetch and shows empty stats. Written by StreamInfoCallback and kept
   * in the instance state.
   */
  private volatile String lastFailedStreamUrl;
  /**
   * Whether the track resources describe a playlist the manager must expand. Only then is the
   * playlist loaded, saved and refreshed through the manager.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private Playlist playlist;
  /**
   * Track whose info the busy dialog is fetching. It is saved in the instance state, so a
   * recreated activity starts the fetch again.
   */
  private AudioItem pendingItem;
  /**
   * Running info task, cancelled when the busy dialog is cancelled or the activity is destroyed.
   */
  private InfoTask pendingTask;
  private CacheApi pendingLoader;
  /**
   * Permission request type and track waiting for a grant, -1 when none. The two request methods
   * set them; a grant result or a refusal resets them.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * The single running cache sync; startCacheSync cancels it before starting another.
   */
  private CacheSyncTask cacheSyncTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tints for the player controls and text; applyThemeColors replaces these defaults from the
   * theme or the toolbar swatch.
   */
  private int accentColor = 0xdfffffff;
  private int iconColor = 0xdfffffff;
  /**
   * bindPending marks a bind whose connection callback may not have arrived yet. It stops onStart
   * from binding twice and makes onStop unbind anyway.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * These flags gate the matching row menu entries and their handlers; all start enabled.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareInActionBar = true;
  /**
   * Visibility that the next blink step gives the current time view.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so Runnables that the info callbacks post to it run on the
   * activity's thread.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra. It is played once the service
   * connects or the list refreshes, then reset to -1.
   */
  private int autoPlayTrack = -1;
  private LocalBroadcastManager broadcastManager;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item, or null before the menu exists or when the menu drops it. Expanding its
   * action view shows the expansion progress.
   */
  private MenuItem refreshMenuItem;
  /**
   * Asks onCreateOptionsMenu to expand the refresh action, for an expansion that started before
   * the menu existed.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * The dialog flag and the trackInfo fields are filled before showDialog and read by
   * onPrepareDialog. They are kept in the instance state so an open dialog survives recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  /**
   * On connect, the activity adopts the service's playlist object when it is the same playlist, or
   * hands its own list to a service that has none. It then runs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
          IBinder service) {

      // The service comes from the binder's reference; the checks below allow it to be null.
      audioService = (AudioService) ((ServiceBinder) service).reference.get();
      serviceBound = true;
      updatePlayerUi();
      // A paused track of this playlist brings back the blinking time display.
      if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getState() == AudioService.PlayerState.Paused) {
        startBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist sp = audioService.getPlaylist();
        if (sp != null && sp.size() != 0) {
          // Sharing the service's instance makes index, shuffle and state changes on either side
          // visible to the other, and the adapter is pointed at that same object.
          if (playlist.isSamePlaylist(sp)) {
            playlist = sp;
            audioService.playlistIndex = 0;
            audioService.setRequeue(false);
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
              a.setPlaylist(sp);
            }
          }
        } else {
          // A missing or empty service playlist is replaced by the activity's list, so the play
          // controls have something to play.
          audioService.setPlaylist(playlist);
          audioService.playlistIndex = 0;
          audioService.setRequeue(false);
        }
        // The launch-intent track wins over the plain pending auto-play. Both are consumed here,
        // so refreshTrackList does not play them again.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else {
          if (autoPlayPending) {
            playTrackAt(0);
            autoPlayPending = false;
          }
        }
      }
      // The indicators show the saved modes, which may differ from the service's own.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  /**
   * On connect, the shared cache file is selected and this screen's older per-activity cache file
   * is merged into it. This happens before the first sync, so the sync sees the merged entries.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
        IBinder service) {
      audioCacheService =
          (AudioCacheService) ((ServiceBinder) service).reference.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Audio474328_cache.dat");
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      pendingLoader = null;
    }
  };
  /**
   * Each run flips the current time view between visible and invisible, so a paused track's time
   * blinks; BlinkTask decides when the runs happen.
   */
  private BlinkTask blinker = new BlinkTask(new Runnable() {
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
   * Updates the seek bar and time text from the service. It reposts itself every 1000 ms only
   * while the service reports playing, so the loop ends on its own when playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        // A position of -1 means none is known, and the text shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * Gets the storage permission before setting a sound. When it is already granted, the sound is
   * set at once and the pending request cleared. Otherwise a rationale dialog or the system prompt
   * appears, using the request type as the request code, so onRequestPermissionsResult can pick
   * the sound type and read the track from pendingTrackIndex.
   */
  private void requestStoragePermission(int requestType,
      int trackIndex) {

    // Stored first, because the dialog listener and the permission result run after this method
    // has returned.
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    int permissionState = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionState != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Reads the stored field, since this listener runs later, when the user presses
                // OK.
                ActivityCompat.requestPermissions(
                    Audio474328.this,
                    new String[]
                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestType
                );
                break;
              // The negative button, and any other choice, drop the pending request.
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        // Dismissing the dialog with back or an outside touch also drops the request.
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };
        String msg = getString(R.string.file_save_permission_request);
        showConfirmDialog(msg, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestType);
      }
    } else {
      // A type other than the three REQUEST values sets nothing here but still clears the pending
      // request.
      switch (requestType) {
        case REQUEST_SET_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION_SOUND:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM_SOUND:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the user to let the app change system settings, which canWriteSettings requires on
   * Android 6.0 and later. On OK, the system write-settings screen for this package opens with
   * request code 50, and onActivityResult then continues with the storage permission for the
   * stored type and track.
   */
  private void
      requestWriteSettingsPermission(int requestType,
      int trackIndex) {

    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Opens this package's own entry in the settings screen rather than the general list.
            request.setData(Uri.parse("package:com.syriVan"));
            startActivityForResult(request, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };
    String msg = getString(R.string.write_settings_permission_request);
    showConfirmDialog(msg, listener, cancelListener);
  }

  /**
   * Reuses one Toast, so quick repeated mode changes replace the shown text instead of queueing
   * toasts; null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Fills the track info fields for a live stream. With stats, the title gets the stream's current
   * song below a blank line, and the stream text lists online state, listeners, peak, maximum and
   * bitrate, one per line. With null stats or the shared empty instance, only the item title is
   * used. Artist, album and year are always cleared, so onPrepareDialog hides those sections.
   */
  private void setStreamTrackInfo(AudioItem item, StreamStats stats) {
    String shoutcast;
    // Compared by reference with StreamStats.empty(), the value passed for failed or skipped
    // fetches.
    if (stats != null && stats != StreamStats.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (stats.getSongTitle().length() > 0) {
        trackInfoTitle = item.title +
            lineSeparator + lineSeparator +
            stats.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Any nonzero online value counts as online.
      int statusTextId = stats.online != 0 ?
          R.string.metadata_status_online :
          R.string.metadata_status_offline;
      shoutcast = getString(statusTextId) +
          lineSeparator +
          getString(
              R.string.metadata_current_listeners,
              stats.currentListeners,
              stats.uniqueListeners) +
          lineSeparator +
          getString(
              R.string.metadata_peak_listeners,
              stats.peakListeners) +
          lineSeparator +
          getString(
              R.string.metadata_max_listeners,
              stats.maxListeners) +
          lineSeparator +
          getString(
              R.string.metadata_bitrate,
              stats.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the pending fetch at once. Then, on the handler's thread, it closes the busy dialog,
   * fills the fields from the stats and shows the info dialog scrolled to the top.
   */
  private void showTrackInfoDialog(final AudioItem item, final StreamStats stats) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_BUSY);
          setStreamTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          differsFromLastFailedStream(item.url);
        }
      });
    }
  }

  /**
   * Tints the shuffle button with the accent color while shuffling and the icon color otherwise.
   * The SHUFFLE case keeps whichever drawable is already set.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = iconColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. Repeating modes
   * take the accent tint and OFF takes the icon color; the default branch covers any further enum
   * values.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = iconColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Derives accentColor and iconColor, then tints the controls. A swatch of -1 means no toolbar
   * swatch, so the accent comes from the toolbar theme's default color, or keeps its previous
   * value when no toolbar theme attribute resolves. The icon color starts as the accent and is
   * then adjusted for the toolbar theme. Play, pause, prev, next, title and both times use the
   * accent; shuffle and repeat use the icon color.
   */
  private void applyThemeColors(int swatchColor) {
    if (swatchColor == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeRes(this,
          R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        int appTheme = ThemeUtils.resolveTheme(this, toolbarTheme);
        accentColor = ThemeUtils.getDefaultThemeColor(appTheme);
      }
    } else {
      accentColor = swatchColor;
    }
    iconColor = accentColor;

    int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      int appTheme = ThemeUtils.resolveTheme(this, toolbarTheme);
      iconColor = ThemeUtils.getColorForTheme(appTheme, accentColor);
    }

    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    iv = (ImageView) findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
   * item, the item is not live, and, for a ringtone only, that the device has phone service. Each
   * failed check shows its own toast. When all pass, SetRingtoneService gets the item, the
   * playlist folder and the RingtoneManager type.
   */
  private void setAsSound(int index, int type) {
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (!item.source.isLive()) {
            // Notification and alarm sounds skip the phone check; only a ringtone on a device
            // whose phone type is NONE is refused.
            if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent i = new Intent(this, SetRingtoneService.class);
              i.putExtra("com.syriVan.SetRingtoneService.AUDIO_ITEM", item);
              i.putExtra("com.syriVan.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              i.putExtra("com.syriVan.SetRingtoneService.RINGTONE_TYPE", type);
              startService(i);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            String msg = getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      String msg = getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Finds the view on first use and keeps it; does nothing when the layout has no such view.
   */
  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Makes the track at index current in the playlist, hands the playlist to the service and starts
   * the service's play action with the index. The item is read through the adapter, so nothing is
   * sent when there is no adapter or no item at that index; the playlist's index has already moved
   * by then. Without a service reference, only that index change happens.
   */
  private void playTrackAt(int index) {

    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem newItem = a != null ? a.getItem(index) : null;
    if (newItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        // playlistIndex 0 and requeue false are set before every hand-over in this file; their
        // meaning lies in AudioService.
        audioService.playlistIndex = 0;
        audioService.setRequeue(false);

        Intent i = new Intent(audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
        i.putExtra(EXTRA_TRACK_INDEX, index);
        startService(i);
        // Cleared so updatePlayerUi looks the title view up again and treats the title as needing
        // a refresh.
        titleView = null;
        // When no bind is active, the play intent is reused to bind, and the connection callback
        // refreshes the UI; otherwise the UI is refreshed right away.
        if (!serviceBound) {
          bindPending = true;
          bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlayerUi();
        }
      }
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int id;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  /**
   * Records the text in statusText even when no title view exists, so it can still be saved and
   * compared.
   */
  private void setTrackTitle(String nowPlaying) {
    statusText = nowPlaying;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(nowPlaying);
    }
  }

  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resources and save it as
   * PLAYLIST_FILENAME. First, a playlist built without resources, carrying the current modes and
   * this class name as id, becomes the manager's current playlist. Then the EXPAND action carries
   * the resource ids, and the refresh action spins until PLAYLIST_EXPANDED or an expansion error
   * arrives.
   */
  private void expandPlaylist() {

    Intent expand = new Intent("com.syriVan.Audio474328.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio474328_PlaylistManager.class);

    PlaylistExpander builder = new PlaylistExpander(this);
    builder.storageKey = "Audio474328/playlist_0";
    builder.expandMode = ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();

    Audio474328_PlaylistManager.setCurrentPlaylist(builder.build());

    expand.putExtra("com.syriVan.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio474328_track_files);
    expand.putExtra("com.syriVan.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio474328_track_titles);
    expand.putExtra("com.syriVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio474328_track_descriptions);
    expand.putExtra("com.syriVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio474328_track_types);
    expand.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expand.putExtra("com.syriVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expand);

    showRefreshAction();
  }

  /**
   * Creates the adapter on first use, or points the existing one at the current playlist, then
   * restores the scroll position and restarts the cache sync. A launch-intent track, or else a
   * pending auto-play of track 0, plays only when the service is preparing or paused on another
   * playlist; the request is consumed either way.
   */
  private void refreshTrackList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_audio474328));
      } else {
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        if (a != null) {
          a.setPlaylist(playlist);
        }
      }
      restoreListPosition();
      startCacheSync();

      if (playlist != null && audioService != null) {
        if (autoPlayTrack >= 0) {
          Playlist sp = audioService.getPlaylist();
          boolean samePlaylist = playlist.isSamePlaylist(sp);
          if (audioService.isPreparing() ||
              (audioService.isPaused() && !samePlaylist)) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else {
          if (autoPlayPending) {
            Playlist sp = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSamePlaylist(sp);
            if (audioService.isPreparing() ||
                (audioService.isPaused() && !samePlaylist)) {
              playTrackAt(0);
            }
            autoPlayPending = false;
          }
        }
      }
    }
  }

  /**
   * Starts the cache sync over for the current list and cache. The activity field is set before
   * execute, because doInBackground reads it at once.
   */
  private void startCacheSync() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * Preferences shared under ACTIVITY_PREFERENCES, unlike getPreferences, whose file belongs to
   * this activity class alone.
   */
  private SharedPreferences getActivityPreferences() {
    return getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
  }

  /**
   * The saved preference comes first. The playlist, then the service, then OFF are used only when
   * no preferences object is returned; a missing key reads as OFF.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode, ending with SEQUENTIAL.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * The stored string is parsed with valueOf, which throws IllegalArgumentException for a name
   * that is not a RepeatMode constant.
   */
  private RepeatMode getSavedRepeatMode() {
    RepeatMode savedMode = null;

    SharedPreferences prefs = getActivityPreferences();
    if (prefs != null) {
      String strMode = prefs.getString(PREF_REPEAT_MODE,
          RepeatMode.OFF.name());
      savedMode = RepeatMode.valueOf(strMode);
    }
    return savedMode;
  }

  /**
   * valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode constant.
   */
  private ShuffleMode getSavedShuffleMode() {
    ShuffleMode savedMode = null;

    SharedPreferences prefs = getActivityPreferences();
    if (prefs != null) {
      String strMode = prefs.getString(PREF_PLAYLIST_MODE,
          ShuffleMode.SEQUENTIAL.name());
      savedMode = ShuffleMode.valueOf(strMode);
    }
    return savedMode;
  }

  /**
   * Scrolls to the row saved by saveListPosition, or to 0 when none is saved.
   */
  private void restoreListPosition() {

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row and, when there is a playlist, its player state and current
   * index. commit writes synchronously, so the values are on disk before a paused activity can be
   * killed.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // NO_POSITION means no row is fully visible, so the top of the list is stored.
      int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (first == RecyclerView.NO_POSITION) {
        first = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_LIST_INDEX, first);
          if (playlist != null) {
            editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Resets the seek bar to the start and the time to 0:00, finding the bar again when onStop has
   * cleared it.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * True only when the service holds the same playlist as this screen, which decides whether the
   * controls act on the service or only on the local list.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before Android 6.0 there is no runtime write-settings grant, so writing counts as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
        Settings.System.canWrite(this) : true;
  }

  /**
   * Phone service is assumed when no TelephonyManager is returned; otherwise any phone type except
   * NONE counts.
   */
  private boolean hasPhoneService() {
    boolean service = true;
    TelephonyManager tm = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      service = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return service;
  }

  private void startBlink() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Only the fully mounted state counts, so read-only or removed storage blocks setting sounds.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState());
  }

  /**
   * Progress is shown by expanding the refresh action view. With no menu item yet, the request is
   * remembered and replayed by onCreateOptionsMenu.
   */
  private void showRefreshAction() {

    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenActionReady = false;
    } else {
      startProgressWhenActionReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
  }

  /**
   * Rebuilds the player area from the service. When the service plays this playlist, the seek bar
   * is enabled with the track's duration as its maximum, both times are shown, the title is
   * fetched if none is shown, and the progress loop starts while playing; a user drag seeks the
   * service. Otherwise everything resets to 0:00, the no_track title and the play button, blinking
   * stops, and the rows are redrawn.
   */
  private void updatePlayerUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // A title is needed when the view was dropped, or the status text is null or the
          // no_track placeholder.
          boolean needTitle =
              titleView == null ||
              statusText == null ||
              statusText.equals(getString(R.string.no_track));
          if (needTitle) {
            String title = audioService.getTrackTitle();
            setTrackTitle(title);
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormat.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only moves made by the user seek, and only while this playlist is the service's; the
        // time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(
              SeekBar seekBar,
              int progress,
              boolean fromUser) {

            if (fromUser) {
              if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
              }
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
        stopBlink();

        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Hands the activity's playlist to the manager and asks it to write PLAYLIST_FILENAME. The
   * current playlist is set before the service starts, so the SAVE action finds it.
   */
  private void savePlaylist() {
    Intent save = new Intent("com.syriVan.Audio474328.PlaylistManager.action.SAVE",
        null,
        this,
        Audio474328_PlaylistManager.class);

    save.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    Audio474328_PlaylistManager.setCurrentPlaylist(playlist);

    startService(save);
  }

  /**
   * Stops the blinking and leaves the time visible; does nothing until the time view has been
   * looked up.
   */
  private void stopBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onTrackClick(int pos) {

    // Negative positions from the adapter are ignored.
    if (pos < 0) {
      return;
    }
    playTrackAt(pos);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for a row. Each entry uses its action constant as group id and the
   * row position as item id. Nothing is added for a null playlist or an invalid position. A null
   * item still gets the sound and share entries under a generic header, but no track info entry.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int pos) {

    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(pos)) {
      return;
    }
    AudioItem item = playlist.getItem(pos);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(CONTEXT_MENU_TRACK_INFO,
          pos, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled) {
      // The ringtone entry is hidden on devices without phone service, matching the check in
      // setAsSound.
      if (hasPhoneService()) {
        menu.add(CONTEXT_MENU_RINGTONE,
            pos, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
    }
    if (notificationEnabled) {
      menu.add(CONTEXT_MENU_NOTIFICATION_SOUND,
          pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(CONTEXT_MENU_ALARM_SOUND,
          pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(CONTEXT_MENU_SHARE,
          pos, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio474328_activity_title);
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

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
   * the grant is now present, a pending request continues with the storage permission; otherwise
   * it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the player bar buttons by view id. Prev and next act on the service when it plays
   * this playlist. Otherwise they only move the list's current track and redraw the rows, or toast
   * when there is no playlist.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play) {
      // Play needs a service reference. It hands over the playlist and starts the track the list
      // marks as current, or track 0 without a playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playlistIndex = 0;

        Intent i = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
        int idx = playlist != null ? playlist.getCurrentIndex() : 0;
        i.putExtra(EXTRA_TRACK_INDEX, idx);
        i.putExtra(EXTRA_PLAYER_TYPE, 0);
        startService(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else {
      if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(),
              null,
              this,
              audioService.getClass()));
        }
      } else {
        if (id == R.id.stop) {
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(),
                null,
                this,
                audioService.getClass()));
          }
        } else {
          if (id == R.id.prev) {
            if (!isCurrentPlaylistPlaying()) {
              if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                  a.notifyDataSetChanged();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              startService(new Intent(audioService.getPrevAction(),
                  null,
                  this,
                  audioService.getClass()));
            }
          } else {
            if (id == R.id.next) {
              if (!isCurrentPlaylistPlaying()) {
                if (playlist != null) {
                  playlist.advance(AdvanceReason.MANUAL);
                  RecyclerView.Adapter a = recyclerView.getAdapter();
                  if (a != null) {
                    a.notifyDataSetChanged();
                  }
                } else {
                  Toast.makeText(this, R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
                }
              } else {
                startService(new Intent(audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass()));
              }
            } else {
              // Shuffle toggles: SEQUENTIAL switches to SHUFFLE, and any other mode switches to
              // SEQUENTIAL.
              if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(ShuffleMode.SHUFFLE,
                      getString(R.string.audio_shuffle_is_on));
                } else {
                  setShuffleMode(ShuffleMode.SEQUENTIAL,
                      getString(R.string.audio_shuffle_is_off));
                }
              } else {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                if (id == R.id.indicator_repeat) {
                  RepeatMode mode = getRepeatMode();
                  switch (mode) {
                    case OFF:
                      setRepeatMode(RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
                      break;
                    case ONE_TRACK:
                      setRepeatMode(RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
                      break;
                    case ALL_TRACKS:
                      setRepeatMode(RepeatMode.OFF,
                          getString(R.string.repeat_is_off));
                      break;
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * The group id picks the action and the item id is the row position, as built in
   * onCreateTrackMenu. An item id of -1 or an unknown group goes to the superclass. Every known
   * group returns true, even when its checks find nothing to do.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    AudioItem selectedItem;
    Intent intent;
    int pos = menuItem.getItemId();
    if (pos == -1) {
      return super.onContextItemSelected(menuItem);
    }
    switch (menuItem.getGroupId()) {
      // Each sound entry first needs write-settings access. Once that is present, the storage
      // permission flow runs, and it sets the sound at once if storage is already granted.
      case CONTEXT_MENU_RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_SET_RINGTONE, pos);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, pos);
          }
        }
        break;
      case CONTEXT_MENU_NOTIFICATION_SOUND:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, pos);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, pos);
          }
        }
        break;
      case CONTEXT_MENU_ALARM_SOUND:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_SET_ALARM_SOUND, pos);
          } else {
            requestWriteSettingsPermission(
              REQUEST_SET_ALARM_SOUND, pos);
          }
        }
        break;
      // Sharing a row uses that row's text, falling back to listening_to with the brand's default
      // name.
      case CONTEXT_MENU_SHARE:
        intent = null;
        if (shareEnabled) {
          if (playlist != null) {
            selectedItem = playlist.getItem(pos);
            if (selectedItem != null) {
              String nowPlayingText = buildNowPlayingText(selectedItem);
              String shareText;
              if (nowPlayingText.length() != 0) {
                shareText = nowPlayingText;
              } else {
                String defaultName =
                    NameFormatter.getDefaultName(this, brandId);
                shareText = getString(R.string.listening_to, defaultName);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Queues a download that starts playback when it finishes. The cache service gets a
      // PendingIntent for the play action carrying the track, playlist id, manager prefix, title,
      // and a PendingIntent that reloads the saved playlist. Without a bound cache service, the
      // same request goes out as a DOWNLOAD intent. Each PendingIntent takes a fresh request code,
      // because PendingIntents that differ only in extras would otherwise match. Live and
      // non-downloadable items are ignored.
      case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          selectedItem = playlist.getItem(pos);
          if (selectedItem != null && selectedItem.isDownloadable()
              && !selectedItem.source.isLive()) {
            int requestCode = RequestCodes.next();
            Playlist current = playlist;
            String title = selectedItem.title;
            Intent play = new Intent("com.syriVan.audio.action.PLAY",
                null, this, AudioService.class);
            play.putExtra(EXTRA_TRACK_INDEX, pos);
            play.putExtra(EXTRA_PLAYER_TYPE, 0);
            if (current != null) {
              play.putExtra("com.syriVan.extra.PLAYLIST_ID", current.id);
            }
            play.putExtra("com.syriVan.extra.PLAYLIST_MANAGER_PREFIX",
                Audio474328_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              play.putExtra("com.syriVan.extra.TITLE", title);
            }
            Intent loadIntent = Audio474328_PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILENAME);
            play.putExtra("com.syriVan.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, play, 0);
            // A null PendingIntent means the play request could not be built, which is reported
            // with the unable-to-start toast.
            if (playPendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(selectedItem.url, false, true, playPendingIntent);
              } else {
                Intent dl = new Intent("com.syriVan.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                dl.putExtra("com.syriVan.extra.FROM_URI", selectedItem.url);
                dl.putExtra("com.syriVan.extra.AUTOPLAY", true);
                dl.putExtra("com.syriVan.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(dl);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // A plain download without autoplay, through the bound service or a DOWNLOAD intent to the
      // cache service.
      case CONTEXT_MENU_DOWNLOAD:
        if (playlist != null) {
          selectedItem = playlist.getItem(pos);
          if (selectedItem != null) {
            if (selectedItem.isDownloadable()) {
              if (!selectedItem.source.isLive()) {
                if (audioCacheService != null) {
                  audioCacheService.downloadItem(selectedItem.url);
                } else {
                  Intent dl = new Intent("com.syriVan.AudioCache.action.DOWNLOAD",
                      null,
                      this.getApplicationContext(),
                      AudioCacheService.class);
                  dl.putExtra("com.syriVan.extra.FROM_URI",
                      selectedItem.url);
                  dl.putExtra("com.syriVan.extra.AUTOPLAY", false);
                  startService(dl);
                }
              }
            }
          }
        }
        break;
      // Removes the downloaded copy through the bound service, or with a DELETE intent when none
      // is bound.
      case CONTEXT_MENU_DELETE_DOWNLOAD:
        if (playlist != null) {
          selectedItem = playlist.getItem(pos);
          if (selectedItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(selectedItem.url);
            } else {
              Intent deleteIntent = new Intent("com.syriVan.AudioCache.action.DELETE",
                  null,
                  this.getApplicationContext(),
                  AudioCacheService.class);
              deleteIntent.putExtra("com.syriVan.extra.FROM_URI",
                  selectedItem.url);
              startService(deleteIntent);
            }
          }
        }
        break;
      // Cancelling needs the bound service; without it this choice does nothing.
      case CONTEXT_MENU_STOP_DOWNLOAD:
        if (playlist != null) {
          if (audioCacheService != null) {
            selectedItem = playlist.getItem(pos);
            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.url);
            }
          }
        }
        break;
      // Showing DIALOG_BUSY makes onPrepareDialog start the info fetch for pendingItem.
      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          selectedItem = playlist.getItem(pos);
          if (selectedItem != null) {
            pendingItem = selectedItem;
            showDialog(DIALOG_BUSY);
          }
        }
        break;
      case CONTEXT_MENU_GOTO_TRACK:
      case CONTEXT_MENU_GOTO_CURRENT_TRACK:
        playTrackAt(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only on the row that is the current track of the service's playlist.
      case CONTEXT_MENU_PAUSE:
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentTrack(pos)) {
            audioService.playlistIndex = 0;
            audioService.setRequeue(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
      case CONTEXT_MENU_STOP:
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentTrack(pos)) {
            audioService.playlistIndex = 0;
            audioService.setRequeue(false);
            Intent stopIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
        break;
      // Restart seeks the playing track back to 0 and, with a cache service, resets the row's
      // stored position to 0. For a row that is not playing, only the stored position changes. The
      // rows are redrawn when anything changed.
      case CONTEXT_MENU_RESTART:
        if (audioService != null && playlist != null) {
          boolean changedPosition = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentTrack(pos)) {
            audioService.playlistIndex = 0;
            audioService.setRequeue(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              String url = playlist.getUrl(pos);
              audioCacheService.setItemPosition(url, 0);
            }
            changedPosition = true;
          } else {
            if (audioCacheService != null) {
              String url = playlist.getUrl(pos);
              audioCacheService.setItemPosition(url, 0);
              changedPosition = true;
            }
          }
          if (changedPosition) {
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
              a.notifyDataSetChanged();
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Inflates the player controls, wires the buttons and list, restores the dialog and menu state
   * from the bundle, and reads the auto-play track from the intent. An expandable playlist is
   * loaded through the manager unless the manager is already busy; otherwise the playlist is built
   * straight from the resources and shown. Finally, volume keys are bound to music and the theme
   * colors are applied.
   */
  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio474328_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated layout keep its own id. onToolbarSwatchReady looks the controls up
      // by R.id.music_controls.
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls == null) {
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
    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn!= null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (brandId == -1) {
      brandId = NameFormatter.getDefaultBrandId(this);
    }

     // True when a track info dialog was open, or an info fetch was under way, before recreation.
     boolean waiting = false;
     if (b != null) {
       // Keys here must match the ones written in onSaveInstanceState.
       showingTrackInfo = b.getBoolean("ShowingTrackInfo");
       waiting = showingTrackInfo;
       lastFailedStreamUrl = b.getString("LastBad7Html");
       pendingItem = (AudioItem) b.getParcelable("GettingTrackInfo");
       if (pendingItem != null) {
         waiting = true;
       }
       trackInfoTitle = b.getString("TrackInfoTitle");
       trackInfoAlbum = b.getString("TrackInfoAlbum");
       trackInfoArtist = b.getString("TrackInfoArtist");
       trackInfoYear = b.getString("TrackInfoYear");
       trackInfoShoutcast = b.getString("TrackInfoShoutcast");
       trackInfoDescription = b.getString("TrackInfoDescription");
       trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
       statusText = b.getString("StatusText");
       if (statusText != null) {
         setTrackTitle(statusText);
       }
       startProgressWhenActionReady =
           b.getBoolean("StartProgressWhenActionReady");
       needRefreshAction =
           b.getBoolean("NeedRefreshAction");
       playlistExpandable =
           b.getBoolean("PlaylistIsExpandable");
     }

    Intent i = getIntent();
    if (i != null) {
      autoPlayTrack =
          i.getIntExtra("AutoPlayTrack", -1);
      i.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // While the manager is busy, its result arrives by broadcast, so no second load starts here.
    if (!Audio474328_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio474328_track_types,
          R.array.Audio474328_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // A day is passed as the age limit normally, but 0 when a track info dialog or fetch is
        // being restored.
        long maxAgeMillis = 0;
        if (!showingTrackInfo && !waiting) {
          maxAgeMillis = PLAYLIST_MAX_AGE_MILLIS;
        }
        loadPlaylist(maxAgeMillis);
      } else {
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.storageKey = "Audio474328/playlist_0";
        builder = builder.withResources(
            this,
            R.array.Audio474328_track_files,
            R.array.Audio474328_track_titles,
            R.array.Audio474328_track_descriptions,
            R.array.Audio474328_track_types);
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        playlist = builder.build();

        refreshTrackList();
      }
    } else {
      // On a fresh start while the manager is busy, no bundle supplies the menu flags, so they are
      // computed here.
      if (b == null) {
        needRefreshAction = Playlist.isExpandable(this,
            R.array.Audio474328_track_types,
            R.array.Audio474328_track_files);
        playlistExpandable = needRefreshAction;
      }
      if (Audio474328_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, ad);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * DIALOG_TRACK_INFO inflates the info layout and keeps it in trackInfoView; onPrepareDialog
   * fills it on each show, and its buttons only clear showingTrackInfo. DIALOG_BUSY is an
   * indeterminate spinner whose cancel stops the running info task.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };
        dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, onClick)
            .setOnCancelListener(onCancel)
            .create();
        break;
      case DIALOG_BUSY:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        DialogInterface.OnCancelListener cancelTask =
            new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // removeDialog drops the cached dialog, so the next DIALOG_BUSY is created fresh.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              Audio474328.this.removeDialog(DIALOG_BUSY);
            }
          }
        };
        pd.setOnCancelListener(cancelTask);
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The share item is forced into the action bar or removed. The refresh item is kept only when
   * needRefreshAction is set, and a progress request made before the menu existed is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);

    if (shareInActionBar) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(mi, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, ad);
  }

  /**
   * Cancels a running info fetch and drops the service reference; unbinding and receivers are
   * handled in onStop.
   */
  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Refresh saves the list position and expands the playlist again. The repeat items act only when
   * there is a playlist. Share prefers the service's current title plus a remote URL, then the
   * list's current track, then the default brand text. Stop sends the service its stop action.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share:
        String listeningToText = "";
        if (audioService != null && audioService.hasTrack()) {
          String track = audioService.getTrackTitle();
          // The no_track placeholder is never shared as a title.
          if (track != null && track.length() > 0 &&
              !track.equals(getString(R.string.no_track))) {
            listeningToText = getString(R.string.listening_to, track);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.isRemote()) {
              if (listeningToText.length() > 0) {
                listeningToText += " ";
              }
              listeningToText += currentItem.url;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningToText = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText;
        if (listeningToText.length() != 0) {
          shareText = listeningToText;
        } else {
          shareText = getString(R.string.listening_to,
              NameFormatter.getDefaultName(this, brandId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
        }
        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position on every pause, so restoreListPosition can scroll back after
   * recreation.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Applies the mode to the activity's list and to the service's list, shuffling when the mode is
   * SHUFFLE. It then updates the indicator, stores the mode and shows the toast text. The options
   * menu passes null text, which shows no toast.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String text) {

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist =
        audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        boolean needShuffle;
        if (playlist != null) {
          // When the service's list already holds every item of the local one, it is not shuffled
          // a second time; this happens, for example, when both point to one instance already
          // shuffled above.
          needShuffle = !servicePlaylist.
              containsAll(playlist);
        } else {
          needShuffle = true;
        }
        if (needShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getActivityPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * For DIALOG_TRACK_INFO, each section (artist, album, year, stream stats, description) is shown
   * with its heading and divider only when its text is non-empty, and an empty title shows a
   * placeholder. For DIALOG_BUSY, the fetch for pendingItem starts: stream stats for a live item
   * whose URL did not fail last time, otherwise an asset or file info task. Each showing of the
   * busy dialog therefore starts a fetch.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == DIALOG_TRACK_INFO) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView textView;
          textView = (TextView)
              trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String title = trackInfoTitle != null &&
                    trackInfoTitle.length() > 0 ?
                trackInfoTitle :
                getString(R.string.track_has_no_title);
            textView.setText(title);
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View divider = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          divider = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          divider = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          divider = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          divider = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView sv = (ScrollView)
                  trackInfoView.findViewById(R.id.scrollview);
              if (sv != null) {
                // Posted so the saved trackInfoScrollY is applied after the dialog has laid out
                // its text.
                sv.post(new Runnable() {
                  @Override
                  public final void run() {
                    sv.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else {
      if (dialogId == DIALOG_BUSY) {
        if (pendingItem != null) {
          final AudioItem taskItem = pendingItem;
          // A live stream whose URL failed last time goes straight to the dialog with empty stats,
          // without fetching again.
          if (taskItem.source.isLive()) {
            boolean refresh = differsFromLastFailedStream(taskItem.url);
            if (refresh) {
              pendingItem = taskItem;
              StreamInfoCallback callback = new StreamInfoCallback(this, taskItem);
              StreamInfoTask task = new StreamInfoTask(callback);
              pendingTask = task;
              task.execute(new String[] { taskItem.url });
            } else {
              showTrackInfoDialog(taskItem, StreamStats.empty());
            }
          } else {
            pendingItem = taskItem;
            TrackInfoCallback callback = new TrackInfoCallback(this, taskItem);
            if (taskItem.isAsset()) {
              final AssetInfoTask task = new AssetInfoTask(callback);
              pendingTask = task;
              try {
                String file = taskItem.url;
                // Asset paths are relative to the playlist folder when one is set; folder "music"
                // and file "a.mp3" give "music/a.mp3".
                String folder = playlist.folder;
                String path;
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + file;
                } else {
                  path = file;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                task.execute(new AssetFileDescriptor[] { afd });
              } catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new AssetOpenFailureRunnable(this, taskItem));
                }
              }
            } else {
              final FileInfoTask task = new FileInfoTask(callback);
              pendingTask = task;
              task.execute(new String[] { taskItem.url });
            }
          }
        } else {
          // Without a pending item, the busy dialog is closed on the handler's next turn.
          if (handler != null) {
            handler.post(new MissingItemRunnable(this));
          }
        }
      }
    }
  }

  /**
   * True only for a non-null URL different from lastFailedStreamUrl; a null URL counts as
   * unchanged.
   */
  private boolean differsFromLastFailedStream(String url) {
    boolean refresh = false;
    if (url != null) {
      refresh = !url.equals(lastFailedStreamUrl);
    }
    return refresh;
  }

  /**
   * Each time the menu opens, checks the submenu entries matching the current shuffle and repeat
   * modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu shuffle = item.getSubMenu();
      if (shuffle != null) {
        int id;
        ShuffleMode mode = getShuffleMode();
        if (mode == ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        } else {
          id = R.id.shuffle_mode_on;
        }
        item = shuffle.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeat = repeatItem.getSubMenu();
      if (repeat != null) {
        RepeatMode mode = getRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checked = repeat.findItem(repeatItemId);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the REQUEST type sent by requestStoragePermission, so it picks the sound
   * type, and the track comes from pendingTrackIndex. A refusal does nothing, and the pending
   * request is cleared whatever the code.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {

    switch (requestCode) {
      case REQUEST_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_RINGTONE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_ALARM_SOUND:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * On return to a stopped screen, an expandable playlist follows the manager's last status:
   * EXPANDED starts another expansion, SAVED starts a load with the one-day limit, and any other
   * status leaves the list as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Audio474328_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED) {
          loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
        }
      }
    }
  }

  /**
   * Asks the manager to load PLAYLIST_FILENAME with maxAgeMillis as its age limit. The answer
   * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {

    Intent load = new Intent("com.syriVan.Audio474328.PlaylistManager.action.LOAD",
        null,
        this,
        Audio474328_PlaylistManager.class);
    load.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    load.putExtra("com.syriVan.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(load);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that a configuration change is retaining the instance; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog contents, the pending fetch item, the last failed URL, the menu flags and the
   * title text under the keys onCreate reads. The dialog's scroll position is read from its view
   * only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle b) {

    super.onSaveInstanceState(b);

    if (pendingItem != null) {
      b.putParcelable("GettingTrackInfo", pendingItem);
    }
    b.putString("LastBad7Html", lastFailedStreamUrl);
    b.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View sv = trackInfoView.findViewById(R.id.scrollview);
        if (sv != null) {
          trackInfoScrollY = sv.getScrollY();
          b.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    b.putString("TrackInfoTitle", trackInfoTitle);
    b.putString("TrackInfoAlbum", trackInfoAlbum);
    b.putString("TrackInfoArtist", trackInfoArtist);
    b.putString("TrackInfoYear", trackInfoYear);
    b.putString("TrackInfoShoutcast", trackInfoShoutcast);
    b.putString("TrackInfoDescription", trackInfoDescription);
    b.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    b.putBoolean("NeedRefreshAction", needRefreshAction);
    b.putBoolean("PlaylistIsExpandable", playlistExpandable);
    b.putString("StatusText", statusText);
  }

  /**
   * Binds the audio and cache services and registers the four local receivers, each only if not
   * already done, then refreshes the player area. The audio bind uses ACTION_STARTED with player
   * type 0, and bindPending blocks a second bind until onStop clears it.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindPending) {
      bindPending = true;

      Intent i = new Intent(ACTION_STARTED,
            null,
            this,
            AudioService.class);
      i.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The bindService result becomes the flag, so a failed bind is tried again on the next start.
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
          Context.BIND_AUTO_CREATE);
    }
    if (cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.syriVan.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, intentFilter);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
      intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
      intentFilter.addAction(ACTION_POSITION_CHANGED);
      intentFilter.addAction(ACTION_TRACK_CHANGED);
      intentFilter.addAction(ACTION_ERROR);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.syriVan.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.syriVan.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.syriVan.Audio474328.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.syriVan.Audio474328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.syriVan.Audio474328.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.syriVan.Audio474328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.syriVan.Audio474328.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    updatePlayerUi();
  }

  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the sync, unbinds both services, unregisters every receiver, and drops the
   * cached views so they are looked up again.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio474328_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A pending bind is unbound as well, because the connection stays registered from the
    // bindService call whether or not it has connected yet.
    if (serviceBound || bindPending) {
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * A swatch of -1 leaves the controls background unchanged; the text color becomes the accent
   * through applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Hands the freshly loaded playlist to the audio service, keeping the
   * service's current track selected when it is the same playlist.
   */
  private void syncServicePlaylist(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist sp = audioService.getPlaylist();
      if (sp != null) {
        Playlist.prepare();
        // If the service's list is not sameAs the activity's list, which at both call sites is the
        // new one, the new list replaces it only when it is the same playlist; the current track
        // is then carried over.
        if (!sp.sameAs(playlist)) {
          if (!sp.isSamePlaylist(newList)) {
            return;
          }
          // The service list's current index is reused when that row still holds the playing item.
          // Otherwise the playing item is looked up in the new list, first as an item and then by
          // URL; if it is found at 5, say, 5 becomes the new list's current index. A result of -1
          // or an out-of-range index leaves the new list's index alone.
          int index = sp.getCurrentIndex();
          if (index == -1
              || !AudioItem.sameTrack(sp.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newList.indexOf(currentItem);
              if (index == -1) {
                index = newList.indexOf(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's player state in every case where the service had a
        // list.
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.playlistIndex = 0;
    }
  }

  /**
   * Walks every playlist row in the background and brings its cache entry in line with the files
   * on disk and with the player. It returns true when it changed anything, so onPostExecute can
   * redraw the rows.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio474328 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Boolean doInBackground(Void[] voids) {
      boolean updated = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean networkAvailable = DeviceState.isNetworkAvailable();
        boolean downloadAllowed = DeviceState.isDownloadAllowed();
        // With a service, the current track's play states are maintained too; without one, only
        // the download marks are reconciled.
        if (activity.audioService != null) {
          boolean isPlaylistPlaying = activity.playlist.
              isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isPlaylistPlaying) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // When another playlist is playing, rows are compared with AudioItem.empty() instead
            // of the service's item.
            currentItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrentPosition = item.isSameTrack(currentItem);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem ci = activity.audioCacheService.getItem(url);
                if (ci.downloaded) {
                  File f = null;
                  // A file is only looked for when a network is available. Otherwise f stays null
                  // and a downloaded item loses its downloaded mark.
                  if (networkAvailable) {
                    if (activity.audioCacheService != null &&
                        ci.fileName != null &&
                        ci.fileName.length() > 0) {
                      String filePath = activity.audioCacheService.
                          getItemPath(ci.fileName);
                      f = new File(filePath);
                    }
                  }
                  if (f == null || !f.exists()) {
                    activity.audioCacheService.setItemDownloaded(url, false);
                    updated = true;
                  }
                } else {
                  // A DOWNLOADED entry without the mark gets it when its file is present and is reset to
                  // NONE when it is not. Either way it counts as an update.
                  if (ci.state == CacheState.DOWNLOADED) {
                    File f = null;
                    if (networkAvailable) {
                      if (activity.audioCacheService != null &&
                          ci.fileName != null &&
                          ci.fileName.length() > 0) {
                        String filePath = activity.audioCacheService.
                            getItemPath(ci.fileName);
                        f = new File(filePath);
                      }
                    }
                    if (f != null && f.exists()) {
                      activity.audioCacheService.setItemDownloaded(url, true);
                    } else {
                      activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                    }
                    updated = true;
                  }
                }
                // A QUEUED entry starts downloading when downloads are allowed and the item is
                // downloadable and not live. A PLAYING or STREAMING entry that is not this
                // playlist's current track becomes STOPPED.
                CacheState state = ci.state;
                if (downloadAllowed && state == CacheState.QUEUED) {
                  if (item.isDownloadable() &&
                      !item.source.isLive()) {
                    activity.audioCacheService.downloadItem(item.url);
                  }
                } else {
                  if ((state == CacheState.PLAYING ||
                          state == CacheState.STREAMING) &&
                      (!isPlaylistPlaying || !isCurrentPosition)) {
                    activity.audioCacheService.
                        setItemStatus(url, CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              // The current track's entry mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED while paused. This is set even when the cache has no entry yet, and it
              // counts as an update on every pass.
              if (isPlaylistPlaying && isCurrentPosition) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.
                        setItemStatus(url, CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.
                        setItemStatus(url, CacheState.PLAYING);
                  }
                  updated = true;
                } else {
                  if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                    updated = true;
                  }
                }
              }
            }
          }
        } else {
          // The same download-mark reconciliation as above, without any player states.
          int count = activity.playlist.size();
          for (int i = 0 ; i < count ; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem ci = activity.audioCacheService.getItem(url);
                if (ci.downloaded) {
                  File f = null;
                  if (networkAvailable && activity.audioCacheService != null &&
                      ci.fileName != null && ci.fileName.length() > 0) {
                    String filePath = activity.audioCacheService.
                        getItemPath(ci.fileName);
                    f = new File(filePath);
                  }
                  if (f == null || !f.exists()) {
                    activity.audioCacheService.setItemDownloaded(url, false);
                    updated = true;
                  }
                } else if (ci.state == CacheState.DOWNLOADED) {
                  File f = null;
                  if (networkAvailable && activity.audioCacheService != null &&
                      ci.fileName != null && ci.fileName.length() > 0) {
                    String filePath = activity.audioCacheService.
                        getItemPath(ci.fileName);
                    f = new File(filePath);
                  }
                  if (f != null && f.exists()) {
                    activity.audioCacheService.setItemDownloaded(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                  }
                  updated = true;
                }
              }
            }
          }
        }
      }
      return Boolean.valueOf(updated);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // Redraws only for an uncancelled run that changed something.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter a =
            activity.recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * A null stats result records the URL as failed, so the next info request for it shows empty
   * stats without fetching; the dialog opens with empty stats this time too.
   */
  class StreamInfoCallback implements StreamInfoListener {
    Audio474328 activity;
    AudioItem item;
    StreamInfoCallback(Audio474328 audioActivity,
        AudioItem audioItem) {
      activity = audioActivity;
      item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamStats stats) {
      if (stats == null) {
        activity.lastFailedStreamUrl = item.url;
        stats = StreamStats.empty();
      }
      activity.showTrackInfoDialog(item, stats);
    }
  }

  /**
   * Receives a file or asset tag result and shows it on the handler's thread. An empty title falls
   * back to the item's title, and the stream section stays empty.
   */
  class TrackInfoCallback implements TrackInfoListener {
    Audio474328 activity;
    AudioItem item;
    TrackInfoCallback(Audio474328 audioActivity,
        AudioItem audioItem) {
      activity = audioActivity;
      item = audioItem;
    }

    @Override
    public final void onTrackInfo(
        final String title,
        final String artist,
        final String album,
        final String year) {

      activity.pendingTask = null;
      activity.pendingItem = null;

      if (activity.handler != null) {
        activity.handler.post(new Runnable() {
          @Override
          public final void run() {
            activity.removeDialog(DIALOG_BUSY);
            activity.trackInfoTitle = title != null && title.length() > 0 ?
                title : item.title;
            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
          }
        });
      }
    }
  }

  /**
   * Posted when an asset cannot be opened, to show the info dialog with empty stats.
   */
  class AssetOpenFailureRunnable implements Runnable {
    Audio474328 activity;
    AudioItem item;
    AssetOpenFailureRunnable(Audio474328 audioActivity, AudioItem audioItem) {
      activity = audioActivity;
      item = audioItem;
    }

    @Override
    public final void run() {
      activity.showTrackInfoDialog(item, StreamStats.empty());
    }
  }

  /**
   * Closes the busy dialog when it was shown without a pending item.
   */
  class MissingItemRunnable implements Runnable {
    Audio474328 activity;
    MissingItemRunnable(Audio474328 audioActivity) {
      activity = audioActivity;
    }

    @Override
    public final void run() {
      activity.removeDialog(DIALOG_BUSY);
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by its button argument; dismissing
   * the dialog calls cancelListener.
   */
  private void showConfirmDialog(String msg,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Shows exactly one of play and pause. Pause appears only when playing and this screen's
   * playlist is the service's.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = isPlaying && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Ignores every broadcast while the service plays another playlist. State changes update the
   * buttons, blinking and title, redraw the rows and restart the cache sync. Position changes move
   * the seek bar, title changes replace the title, and errors show their message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if (ACTION_STATE_CHANGED.equals(action)) {
        String state = intent.getStringExtra(EXTRA_STATE);
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // valueOf throws for a state string that is null or names no PlayerState constant.
        switch (AudioService.PlayerState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            // Preparing already shows pause, so the button does not flip back while the track
            // loads.
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlink();
            // A stop clears a real title but leaves the no_track placeholder in place.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
        startCacheSync();
      } else if (ACTION_POSITION_CHANGED.equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
      } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
        // Empty text shows no_track. A real text that arrives while stopped blanks the title,
        // unless the title already shows no_track.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() ==
                    AudioService.PlayerState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlaying = "";
              }
            }
          }
        }
        setTrackTitle(nowPlaying);
      } else if (ACTION_ERROR.equals(action)) {
        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.syriVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.syriVan.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies the mode to the service and the activity's list, updates the indicator, saves it in
   * the preferences and shows the toast text when given.
   */
  private void setRepeatMode(RepeatMode repeatMode, String text) {

    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getActivityPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * LOADED and EXPANDED replace the activity's list with the manager's current playlist, reapply
   * the saved modes, sync it to the service and redraw. When the service had no list, or had this
   * playlist, the new list is handed over. LOADED also saves the list again and restores the
   * paused blink; NOT_LOADED falls back to expansion; EXPANDED and ERROR_EXPANDING stop the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.syriVan.Audio474328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares against the old list.
        boolean wasPlaying = audioService != null ?
            audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist) :
                false;
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio474328_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
          }
          updatePlayerUi();
          if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getState() == AudioService.PlayerState.Paused) {
            startBlink();
          }
        }
      } else {
        if ("com.syriVan.Audio474328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          expandPlaylist();
        } else if ("com.syriVan.Audio474328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          boolean wasPlaying = audioService != null ?
              audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSamePlaylist(playlist) :
                  false;
          RepeatMode repeatMode = getRepeatMode();
          ShuffleMode shuffleMode = getShuffleMode();
          Playlist p = Audio474328_PlaylistManager.getCurrentPlaylist();
          if (p != null) {
            playlist = p;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);
            refreshTrackList();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            if (wasPlaying) {
              audioService.setPlaylist(playlist);
              audioService.playlistIndex = 0;
            }
          }
          hideRefreshAction();
        } else if ("com.syriVan.Audio474328.PlaylistManager.broadcast.ERROR".equals(action)) {
          String status = intent.getStringExtra("com.syriVan.PlaylistManager.extra.STATUS");
          if (status != null) {
            // valueOf throws for a status name that is not a PlaylistStatus constant.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus) {
              case ERROR_EXPANDING:
                hideRefreshAction();
                break;
              default:
                break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A changed cache entry is redrawn in its row. The sync is not run again from here, because
      // the states it sets come back as this broadcast.
      RecyclerView.Adapter a = recyclerView.getAdapter();
      if (a != null) {
        a.notifyDataSetChanged();
      }
    }
  }
}

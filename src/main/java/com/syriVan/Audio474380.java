/*
 * Runs a playlist screen that lists audio tracks as cards above a bar of player controls, and
 * drives two bound services: one that plays audio and one that caches downloaded files. The
 * playlist is built at once from resource arrays, or, when Playlist.isExpandable reports a feed
 * track, loaded, expanded and saved by the playlist manager service, whose results come back as
 * local broadcasts. Buttons and menu items send intents to the player service, and its state
 * broadcasts update the seek bar, times, title and play/pause buttons. Binding and receiver
 * registration happen in onStart and are undone in onStop, so the service fields are usable only
 * between the two. A background task keeps each track's cache state in step with the files on disk
 * and with the player.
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

import java.io.File;
import java.io.IOException;

//class declaration
public class Audio474380 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean firstRun = true;

	//checks whether the parent activity can be reached
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//requests for saving ringtones
	private static final int REQUEST_SAVE_RINGTONE = 1;
	/**
	 * Request codes 1 to 3 serve both as storage permission request codes and as the selector in
	 * setRingtoneWithPermission, so onRequestPermissionsResult can map a permission result
	 * straight to a ringtone type.
	 */
	private static final int REQUEST_SAVE_NOTIFICATION = 2;
	private static final int REQUEST_SAVE_ALARM = 3;
	/**
	 * Used only with startActivityForResult for the system write-settings screen; onActivityResult
	 * matches on it and then checks the permission itself.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	//dialog ids
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs; showing the wait dialog is what starts the info load, because
	 * onPrepareDialog launches the task for pendingItem.
	 */
	static final int DIALOG_TRACK_INFO_WAIT = 3;

	//context menu groups
	private static final int GROUP_RINGTONE = 1;
	/**
	 * A context menu item carries the action in its group id and the track index in its item id;
	 * onContextItemSelected switches on the group and reads the index back from the id.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_TRACK_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_TRACK_CACHE_AND_PLAY = 11;
	private static final int GROUP_TRACK_CACHE = 12;
	private static final int GROUP_TRACK_CANCEL = 13;
	private static final int GROUP_TRACK_PLAY = 14;
	private static final int GROUP_TRACK_RESUME = 15;
	private static final int GROUP_TRACK_PAUSE = 16;
	private static final int GROUP_TRACK_STOP = 17;
	private static final int GROUP_TRACK_RESET = 18;
	private static final int GROUP_TRACK_DELETE = 19;

	//background color applied to the music_controls layout
	private int toolbarColor;

	//message text if no metadata to display
	private String statusText;

	//reference to the Audio service if bound
	private AudioService audioService;

	//receivers for broadcast intents, playlist manager updates and ringtone updates
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set when the cache service connects and checked in onStop, so unbindService is called for
	 * cacheConnection only after a connection was made.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	//broadcastManager
	private LocalBroadcastManager localBroadcastManager;

	//task syncing the download states of the tracks with the file cache
	private CacheSyncTask cacheSyncTask;

	//view for showing track info
	private View trackInfoView;

	//last scroll position of the track info dialog
	int trackInfoScrollY;

	//track info content
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	//the item to get track information for
	AudioItem pendingItem;

	//task for loading track info
	InfoTask trackInfoTask;

	/**
	 * Url of the live stream whose stats last failed; differsFromLastFailedStream skips stream
	 * requests for it, and it survives recreation through the saved state.
	 */
	volatile String lastFailedStreamUrl;

	/**
	 * True when Playlist.isExpandable reports a feed track; only then is the playlist loaded from,
	 * saved to and refreshed through Audio474380_playlist.json.
	 */
	private boolean playlistExpandable;

	//flag that we need to auto-play as soon as the service is connected
	private boolean autoPlayPending;

	/**
	 * Set true when a non-configuration instance is retained and reset to false in every onPause.
	 */
	private boolean retainedInstance;

	//recyclerView, manages the list of content as cards
	protected RecyclerView recyclerView;

	//layout manager (RecyclerView requires LayoutManager to be set)
	protected LinearLayoutManager layoutManager;

	//action bar refresh progress indicator
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * shows the indicator. Both flags are kept in the saved instance state.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * True only for expandable playlists; when false, onCreateOptionsMenu removes the refresh item
	 * entirely.
	 */
	private boolean needRefreshAction;

	/**
	 * True from the moment the info dialog is shown until it is dismissed or cancelled; onCreate
	 * also uses it to load the playlist file with a max age of 0.
	 */
	boolean showingTrackInfo;

	//audio playlist
	private Playlist playlist;

	/**
	 * Cleared to null when the cache service disconnects.
	 */
	protected CacheApi cacheApi;

	//reference to layout items that we need to update when we get state change updates
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily with findViewById and cached; onStop clears titleView and
	 * seekBar so the next use finds them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means unset; onCreate replaces it with NameFormatter's default brand id.
	 */
	int brandId = -1;

	//codes for a pending ringtone request
	private int pendingRequestCode = -1;
	/**
	 * -1 in either field means no ringtone request is waiting; both hold their values across the
	 * rationale dialog, the permission prompt and the write-settings screen.
	 */
	private int pendingTrackIndex = -1;

	//type of player to use for playing this content
	private PlayerType playerType = PlayerType.STREAM;

	//enable retaining reference to toast for updating message directly during multiple presses
	private Toast toast = null;

	//active and inactive colors for icon tinting
	private int activeColor = 0xdfffffff;
	/**
	 * Both colors start the same, semi-transparent white, until applyThemeColors derives them from
	 * the theme.
	 */
	private int inactiveColor = 0xdfffffff;

	//flags for binding the service
	private boolean serviceBound = false;
	/**
	 * Set before bindService so a second onStart cannot bind again before onServiceConnected
	 * fires; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;

	//flags for enabling/disabling context menu items
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Each flag gates both adding its item in onCreateTrackMenu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Flipped by the blinker on every tick to alternate the current time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that creates the activity, so runnables posted to it for the track
	 * info dialog run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 when no default display is found in onCreate.
	 */
	private int displayRotation = -1;

	//index of the track to auto-play
	private int autoPlayTrack = -1;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder hands out the service through a reference whose get() can return null, so
			// audioService may still be null here; each step below checks it.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			updateControls();

			//fix up UI if paused
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				startTimeBlink();
			}

			if (playlist != null && audioService != null)
			{
				// When the service already holds a non-empty playlist that isSamePlaylist matches,
				// its instance replaces ours so the list shows the service's current index and
				// state; otherwise the service is given our playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					//if it's the same playlist, then use the service playlist
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Each time a playlist is handed over or adopted, playlistIndex is reset
						// to 0 and requeue is switched off.
						audioService.playlistIndex = 0;
						audioService.setRequeue(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					//service doesn't have a playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setRequeue(false);
				}

				//play initial track if requested
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators are refreshed after connecting because getShuffleMode and
			// getRepeatMode can fall back to the service's values.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/** Defines callbacks for cache service binding */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheBound = true;
			// The shared cache file is selected first, then the cache named for this playlist is
			// merged into it and deleted; syncCache runs last because the sync task does nothing
			// without a cache service.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio474380_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheApi = null;
		}
	};

	//blinks the current time while paused
	private BlinkTask timeBlinker = new BlinkTask(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Alternates visibility on each tick; stopTimeBlink stops the blinker and leaves
				// the view visible.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	//updates the seek bar and current time while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reschedules itself every second only while the service reports playing, so it stops
			// on the first tick after a pause or stop.
			if (audioService == null)
			{
				return;
			}
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 means the service has none; the bar is set to it and the time
				// shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * returns a string describing the track as "Listening to Title (Album, Artist, Year)"
	 */
	private String describeTrack(AudioItem item)
	{
		// Example: title "Song", no album, artist "Band", year "1999" builds "Song (Band, 1999)";
		// if the item is remote its url is appended after a space. The result is then wrapped in
		// the listening_to string.
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of album, artist or year is
				// non-empty, and the comma-separated parts keep the order album, artist, year.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.url;
				}
				description = title;
			}
			else
			{
				// Without a title the bare location is used; with neither, the text is empty.
				String location = item.url;
				if (location != null && location.length() > 0)
				{
					description = item.url;
				}
			}
		}

		// An empty result is returned as "" rather than formatted, so callers can test its length
		// and fall back to the default brand name.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * ensures permission is granted to write to external storage, then sets the ringtone
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		// The request is stored before anything else because the rationale dialog and
		// onRequestPermissionsResult read the pending fields, not these parameters.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without storage permission the method only asks and returns; the ringtone is set later
		// from onRequestPermissionsResult once the user grants it.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode doubles as the permission request code,
									// so the result arrives under REQUEST_SAVE_RINGTONE,
									// NOTIFICATION or ALARM.
									ActivityCompat.requestPermissions(Audio474380.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}

		// Permission has already been granted
		switch (requestCode)
		{
			case REQUEST_SAVE_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SAVE_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SAVE_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		//clear pending requests
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * load and parse the playlist file
	 */
	private void loadPlaylistFile(long maxAge)
	{
		// The manager service answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
		// handled in PlaylistManagerReceiver; maxAge is passed through unchanged as the max-age
		// extra.
		Intent intent = new Intent("com.syriVan.Audio474380.PlaylistManager.action.LOAD", null, this, Audio474380_PlaylistManager.class);
		intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", "Audio474380_playlist.json");
		intent.putExtra("com.syriVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * show the loaded track info
	 */
	void onTrackInfoLoaded(final AudioItem item, final StreamStats metaData)
	{
		// The task and pending item are cleared first so that a state save after this point no
		// longer records an info request in progress.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// The dialog work is posted to the handler so it runs on the thread that created the
			// activity.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_TRACK_INFO_WAIT);

					String trackInfo;
					// StreamStats.empty() is compared by identity; onPrepareDialog passes that
					// same value when a stream's info has already failed, which takes the
					// title-only branch.
					if (metaData != null && metaData != StreamStats.empty())
					{
						String nl = System.getProperty("line.separator");
						// Example: item title "Radio" and song title "Tune" give "Radio", a blank
						// line, then "Tune"; an empty song title leaves just "Radio".
						trackInfoTitle = metaData.getSongTitle().length() > 0 ? item.title + nl + nl + metaData.getSongTitle() : item.title;
						trackInfo = getString(metaData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
									getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners)) + nl +
									getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners)) + nl +
									getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners)) + nl +
									getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfo = "";
					}
					trackInfoShoutcast = trackInfo;
					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// those sections and only title, stream stats and description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A newly loaded info dialog starts scrolled to the top; only a restored
					// dialog uses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastFailedStream(item.url);
				}
			});
		}
	}

	/**
	 * update shuffle indicator
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			int color;
			// SEQUENTIAL swaps in the plain shuffle icon with the inactive color; SHUFFLE keeps
			// the current drawable and applies the active color; any other mode resets to the
			// inactive look and returns early.
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * set shuffle mode, update the UI and preferences
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text)
	{
		if (playlist != null)
		{
			// The local playlist is shuffled first; the service's playlist is shuffled again only
			// when there is no local playlist or the service's one lacks some of our tracks.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.containsAll(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		//update preference
		SharedPreferences appPrefs = getPrefs();
		if (appPrefs != null)
		{
			SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
			if (appPrefsEditor != null)
			{
				// The mode is stored by enum name under PLAYLIST_MODE, which loadShuffleModePref
				// reads back with valueOf; commit writes synchronously before returning.
				appPrefsEditor.putString("PLAYLIST_MODE", mode.name());
				appPrefsEditor.commit();
			}
		}

		//display toast if any
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	/**
	 * update repeat indicator
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			int color;
			switch (mode)
			{
				// OFF and ALL_TRACKS use the same repeat icon and differ only in color; ONE_TRACK
				// switches to the single-track icon.
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * set repeat mode to specified value
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		if (audioService != null)
		{
			// The service and the local playlist are both updated, so the mode holds whether or
			// not the service is playing this playlist.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		//update the repeat indicator for the new state
		updateRepeatIndicator(mode);

		//update preference
		SharedPreferences appPrefs = getPrefs();
		if (appPrefs != null)
		{
			SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
			if (appPrefsEditor != null)
			{
				appPrefsEditor.putString("REPEAT_MODE", mode.name());
				appPrefsEditor.commit();
			}
		}

		//display toast if any
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	/**
	 * show an OK/Cancel dialog with the specified message
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by the which argument; the
		// cancel listener covers back presses and taps outside the dialog.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * show play or pause button to match the player state
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button appears only when the service is playing this playlist; while it plays
		// another playlist the play button stays visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * true if the cached file exists
	 */
	private boolean cachedFileExists(String path)
	{
		// The cache service maps the stored file name to a full path; without a bound cache
		// service, or with a null or empty name, the answer is false.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * true if track info has not already failed for this location
	 */
	private boolean differsFromLastFailedStream(String location)
	{
		// A null location never counts as different; while no stream has failed (null field) any
		// non-null location does.
		return location != null && !location.equals(lastFailedStreamUrl);
	}

	/**
	 * prompt user to let the system change the ringtone and notification sound
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Stores the request like setRingtoneWithPermission does, then, on OK, opens the system
		// screen for changing settings; onActivityResult resumes the ringtone flow if the
		// permission was granted.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.syriVan"));
							Audio474380.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * reconcile the new playlist with the one the service is playing
	 */
	private void applyPlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. If the service has no playlist the new
		// one is handed over directly; otherwise the current track is carried over before the
		// handover.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist differs from ours, the new playlist is applied only
				// if it is the same playlist as the one the service holds; otherwise the method
				// returns and leaves the service alone.
				if (!servicePlaylist.sameAs(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					//find the playing track in the new playlist
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only if the item at that index is the
					// item actually playing; otherwise the playing item is looked up in the new
					// playlist, first as an item and then by its url.
					if (currentTrackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentTrackIndex = newPlaylist.indexOf(item);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = newPlaylist.indexOf(item.url);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					// An index of -1 or one outside the new playlist leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex))
					{
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				//synchronize the player state
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}

	//show toast with optional message
	private void showToast(String message)
	{
		// A single toast is kept and its text replaced, so repeated presses update the message on
		// screen instead of queueing more toasts.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * derive active and inactive colors from the given theme color and apply them to the controls
	 */
	private void applyThemeColors(int themeColor)
	{
		//if no theme color specified, use the toolbar theme primary color
		if (themeColor == -1)
		{
			int toolbarThemeAttrId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0)
			{
				themeColor = ThemeUtils.getDefaultThemeColor(ThemeUtils.resolveTheme(this, toolbarThemeAttrId));
				activeColor = themeColor;
			}
		}
		else
		{
			activeColor = themeColor;
		}

		// The inactive color starts equal to the active one and is replaced by a color derived
		// from the toolbar theme when one exists.
		inactiveColor = activeColor;
		int toolbarThemeAttrId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeAttrId != 0)
		{
			inactiveColor = ThemeUtils.getColorForTheme(ThemeUtils.resolveTheme(this, toolbarThemeAttrId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat indicators start in the inactive color; updateIndicators recolors
		// them to match the current modes.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * start the service setting the track as ringtone, notification or alarm sound
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// Each check shows a long toast naming the problem and returns: no external storage, no
		// playlist, invalid index, live stream, or a phone ringtone on a device without a phone
		// radio.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item;
		if (playlist.isValidIndex(trackIndex))
		{
			item = playlist.getItem(trackIndex);
		}
		else
		{
			item = null;
		}
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.source.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The service receives the item, the playlist folder and the ringtone type; its result
		// comes back as a broadcast to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.syriVan.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.syriVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.syriVan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * set track total time text
	 */
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * play the track at the given index
	 */
	private void playTrackAt(int position)
	{
		// The playlist's current index is set even when nothing can play yet, so the row still
		// shows as current.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// Playing needs both an adapter item at the position and a service; the service gets our
		// playlist, then the play action with the track index.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setRequeue(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.syriVan.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so the next setTrackTitle looks the title view up again.
			titleView = null;

			//bind to the service, the binder callback will update the controls
			if (!serviceBound)
			{
				// When not bound yet, binding with the same play intent lets onServiceConnected
				// refresh the controls; otherwise they are refreshed at once.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * set current time text
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private static String getEventName()
	{
		// Lower-cases the literal, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	//display name of the ringtone type
	private String getRingtoneTypeName(int ringtoneType)
	{
		// Only alarm, ringtone and notification have names; any other type, such as
		// RingtoneManager.TYPE_ALL, throws IllegalArgumentException.
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * set track title text
	 */
	private void setTrackTitle(String title)
	{
		// statusText keeps the title even when no view is found, because it is saved in the
		// instance state and compared with the no_track text elsewhere.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * start expanding the playlist
	 */
	private void expandPlaylist()
	{
		// The manager's current playlist is set from a builder carrying the saved modes before the
		// service starts, and the intent passes the resource array ids it expands from.
		Intent intent = new Intent("com.syriVan.Audio474380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio474380_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio474380/playlist_4";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio474380_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.syriVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio474380_track_files);
		intent.putExtra("com.syriVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio474380_track_titles);
		intent.putExtra("com.syriVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio474380_track_descriptions);
		intent.putExtra("com.syriVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio474380_track_types);
		intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", "Audio474380_playlist.json");
		// The manager saves the expanded playlist itself, so the PLAYLIST_EXPANDED handler does
		// not call savePlaylist.
		intent.putExtra("com.syriVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh indicator stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// hides it.
		showRefreshAction();
	}

	/**
	 * reload the playlist adapter
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once with this activity as context, click listener and menu
		// listener; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio474380));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The saved scroll position is restored and the cache states are synced again for the new
		// rows.
		restoreListScroll();
		syncCache();

		//check for pending play
		if (playlist != null && audioService != null)
		{
			// A pending auto-play starts only while the service is preparing, or is paused on a
			// different playlist; the pending flags are cleared whether or not it plays.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preference file for the shuffle and repeat modes, separate from the per-activity
		// preferences used for the list scroll position.
		return getSharedPreferences("com.syriVan.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * get the repeat mode, either from preference, playlist, or service default
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// loadRepeatModePref returns OFF when nothing is stored, so the playlist, service and OFF
		// fallbacks are reached only if getPrefs returns null.
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * get the shuffle mode, either from preference, playlist, or service default
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat mode, the stored default of SEQUENTIAL means the fallbacks apply only
		// when there are no preferences.
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * get the repeat mode preference
	 */
	private Playlist.RepeatMode loadRepeatModePref()
	{
		SharedPreferences appPrefs = getPrefs();
		// The stored name goes through valueOf, so a name that is not a RepeatMode constant throws
		// IllegalArgumentException.
		return appPrefs != null ? Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * get the shuffle mode preference
	 */
	private Playlist.ShuffleMode loadShuffleModePref()
	{
		SharedPreferences appPrefs = getPrefs();
		return appPrefs != null ? Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * restore the saved scroll position of the list
	 */
	private void restoreListScroll()
	{
		// listIndex defaults to 0, which scrolls to the top when nothing was saved.
		SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
		if (appPrefs != null)
		{
			int firstVisible = appPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	/**
	 * save scroll state of list and playlist state
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, returned when no item is fully visible such as for an empty list, is
			// stored as 0.
			int savePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savePosition == RecyclerView.NO_POSITION)
			{
				savePosition = 0;
			}

			SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
			if (appPrefs != null)
			{
				SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
				if (appPrefsEditor != null)
				{
					appPrefsEditor.putInt("listIndex", savePosition);
					if (playlist != null)
					{
						// The player state and current track index are stored beside the scroll
						// position, only when a playlist exists.
						appPrefsEditor.putString("playerState", playlist.playerState.name());
						appPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					appPrefsEditor.commit();
				}
			}
		}
	}

	/**
	 * reset the seek bar and current time
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * true if audioService is currently serving this playlist
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// False whenever the service or playlist is missing, which disables the controls in
		// updateControls and makes broadcasts from the service ignored.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * true if the app may modify system settings
	 */
	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so true is returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * true if the device has a phone radio (or its type can't be determined)
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a radio; only PHONE_TYPE_NONE reports none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTimeBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		// Only the fully mounted, writable state counts; read-only mounts return false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * make refresh indicator visible
	 */
	private void showRefreshAction()
	{
		// With the menu item present the indicator is shown now; otherwise
		// startProgressWhenActionReady makes onCreateOptionsMenu show it later.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		}
		else
		{
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * make refresh indicator hidden
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	//update the controls, disable them if no audio service or not playing this playlist
	private void updateControls()
	{
		// The seek bar is looked up again on every call; without one nothing else is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				// The bar's max is the track duration, so seek bar progress and broadcast
				// positions share the same unit as TimeFormat.format.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or the
					// no_track placeholder is showing, so a metadata title set by a broadcast is
					// kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int seekPosition = audioService.getPosition();
					String timeString;
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						timeString = TimeFormat.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call; only drags by the user seek, and only
				// while the service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					//if seekbar is being dragged, pass new position to the service
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// When the service is missing or plays another playlist, every control is reset and
			// the list redrawn so no row looks active.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();

			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * save the playlist
	 */
	private void savePlaylist()
	{
		// The manager reads the playlist from its static current-playlist slot, so that slot is
		// set before the SAVE intent is started.
		Intent intent = new Intent("com.syriVan.Audio474380.PlaylistManager.action.SAVE", null, this, Audio474380_PlaylistManager.class);
		intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", "Audio474380_playlist.json");
		Audio474380_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * sync the cache states of the tracks again, cancelling a sync still running
	 */
	private void syncCache()
	{
		// cancel(true) interrupts a running pass, whose loops also stop on isCancelled, before a
		// new task is given this activity and started.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * stop blinking the current time and show it
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//called when the user touches an item in the list
	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	//called when the context menu for an item in the list is built
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// Every item added gets the track position as its item id, which onContextItemSelected
		// reads back as the track index.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone item needs a phone radio, the same rule setRingtone enforces before
		// starting the service.
		if (ringtoneMenuEnabled && hasPhoneRadio())
		{
			menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(GROUP_TRACK_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio474380_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// parentChecker is static, so every instance of this activity shares it.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	//called as return from the called activity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Coming back from the write-settings screen, the permission is checked directly; when
		// granted, the stored request continues, which may still ask for storage permission.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * handle clicks on the player controls
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		Intent audioIntent;
		int buttonId = view.getId();
		// Play hands the service our playlist and starts the current track, or track 0 without a
		// playlist.
		if (buttonId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playlistIndex = 0;

				audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra("com.syriVan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				audioIntent.putExtra("com.syriVan.extra.PLAYER_TYPE", 0);
				startService(audioIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (buttonId == R.id.pause)
		{
			if (audioService != null)
			{
				audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		}
		else if (buttonId == R.id.stop)
		{
			if (audioService != null)
			{
				audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		}
		else if (buttonId == R.id.prev)
		{
			// When the service plays this playlist, prev and next go to the service; otherwise
			// only the local current index moves and the list is redrawn, with no playback.
			if (isPlayingCurrentPlaylist())
			{
				audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (buttonId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (buttonId == R.id.indicator_shuffle)
		{
			//toggle shuffle mode
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (buttonId == R.id.indicator_repeat)
		{
			//cycle repeat mode
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	//context menu selection handler
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled;

		//the item id holds the track index passed when building the context menu
		int trackIndex = menuItem.getItemId();
		// An id of -1 is not a track index, so the item is passed on to the base class.
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		AudioItem item;
		switch (groupId)
		{
			case GROUP_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					// The ringtone flows all run in the same order: write-settings permission,
					// then storage permission, then SetRingtoneService.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_SAVE_RINGTONE, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, trackIndex);
					}
				}
				handled = true;
				break;

			case GROUP_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_SAVE_NOTIFICATION, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION, trackIndex);
					}
				}
				handled = true;
				break;

			case GROUP_ALARM:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_SAVE_ALARM, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SAVE_ALARM, trackIndex);
					}
				}
				handled = true;
				break;

			case GROUP_TRACK_SHARE:
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						item = playlist.getItem(trackIndex);
						if (item != null)
						{
							String trackDescription = describeTrack(item);
							// An item with neither title nor url gives an empty description, so
							// the share text falls back to the default brand name.
							String shareText = trackDescription.length() == 0
								? getString(R.string.listening_to, NameFormatter.getDefaultName(this, brandId)) : trackDescription;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;

			case GROUP_TRACK_INFO:
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
					if (item != null)
					{
						//load the info for the selected item while showing a progress dialog
						pendingItem = item;
						showDialog(DIALOG_TRACK_INFO_WAIT);
					}
				}
				handled = true;
				break;

			case GROUP_TRACK_CACHE_AND_PLAY:
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.source.isLive())
					{
						// The play intent is wrapped in a PendingIntent that fires when the
						// download completes; it carries the playlist id, the manager prefix, the
						// title and a pending load intent for the playlist file.
						int pendingId = RequestCodes.next();

						//play the item when the download completes
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.syriVan.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.syriVan.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.syriVan.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.syriVan.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.syriVan.extra.PLAYLIST_MANAGER_PREFIX", Audio474380_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.syriVan.extra.TITLE", title);
						}

						Intent loadIntent = Audio474380_PlaylistManager.createLoadIntent(this, "Audio474380_playlist.json");
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the load and play intents stay separate instead of one replacing the
						// other.
						playIntent.putExtra("com.syriVan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service downloads directly; otherwise the download
							// request goes to the cache service as a started intent with the same
							// autoplay intent.
							if (cacheService != null)
							{
								cacheService.startDownload(item.url, false, true, playPendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.syriVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.syriVan.extra.FROM_URI", item.url);
								intent.putExtra("com.syriVan.extra.AUTOPLAY", true);
								intent.putExtra("com.syriVan.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				handled = true;
				break;

			case GROUP_TRACK_CACHE:
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.source.isLive())
					{
						// Without a bound cache service the download is requested through a
						// started intent with autoplay off.
						if (cacheService == null)
						{
							Intent intent = new Intent("com.syriVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.syriVan.extra.FROM_URI", item.url);
							intent.putExtra("com.syriVan.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							cacheService.downloadItem(item.url);
						}
					}
				}
				handled = true;
				break;

			case GROUP_TRACK_CANCEL:
				// Cancelling a download needs a bound cache service; without one the item is only
				// marked handled.
				if (playlist != null && cacheService != null)
				{
					item = playlist.getItem(trackIndex);
					if (item != null)
					{
						cacheService.cancelDownload(item.url);
					}
				}
				handled = true;
				break;

			case GROUP_TRACK_PLAY:
			case GROUP_TRACK_RESUME:
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case GROUP_TRACK_PAUSE:
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
					{
						audioService.playlistIndex = 0;
						audioService.setRequeue(false);

						Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
				}
				handled = true;
				break;

			case GROUP_TRACK_STOP:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
					{
						audioService.playlistIndex = 0;
						audioService.setRequeue(false);

						Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
				}
				handled = true;
				break;

			case GROUP_TRACK_RESET:
				if (audioService != null && playlist != null)
				{
					boolean refresh = false;
					// For this playlist and a playable track, seek to 0 and reset the cached position;
					// otherwise only the cached position is reset, which needs the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex))
					{
						audioService.playlistIndex = 0;
						audioService.setRequeue(false);

						//seek to beginning of track
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemPosition(playlist.getUrl(trackIndex), 0);
						}
						refresh = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemPosition(playlist.getUrl(trackIndex), 0);
						refresh = true;
					}

					// The list is redrawn only when a position was actually reset.
					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			case GROUP_TRACK_DELETE:
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// Deletion goes through the bound service when available, otherwise
						// through a started DELETE intent.
						if (cacheService == null)
						{
							Intent intent = new Intent("com.syriVan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.syriVan.extra.FROM_URI", item.url);
							startService(intent);
						}
						else
						{
							cacheService.deleteItem(item.url);
						}
					}
				}
				handled = true;
				break;

			default:
				handled = super.onContextItemSelected(menuItem);
				break;
		}

		return handled;
	}

	/**
	 * onCreate is called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//get the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The title is set right after super.onCreate, before the control layout is inflated.
		setToolbarTitle(R.string.Audio474380_activity_title);

		//inflate the music controls
		ViewStub controlLayoutStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlLayoutStub != null)
		{
			// The stub is given the controls layout, and NO_ID keeps the inflated root's own id;
			// if nothing inflates the stub is hidden.
			controlLayoutStub.setLayoutResource(R.layout.music_controls);
			controlLayoutStub.setInflatedId(View.NO_ID);
			if (controlLayoutStub.inflate() == null)
			{
				controlLayoutStub.setVisibility(View.GONE);
			}
		}

		//listen to the player control buttons
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		//initialize recyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// brandId is used only when sharing, as the fallback name when no track description
		// exists.
		if (brandId == -1)
		{
			brandId = NameFormatter.getDefaultBrandId(this);
		}

		//restore state
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// An info request counts as pending when the dialog was showing or an item was still
			// being loaded; either one makes the playlist load below use a max age of 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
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
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		//get track to auto-play when the service is connected
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested; onServiceConnected or refreshPlaylistAdapter plays
			// the given index once the service and playlist are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		//load or build the playlist unless the manager is already loading it
		if (!Audio474380_PlaylistManager.isLoading(this))
		{
			// Expandability is worked out from the track type and file arrays each time this
			// branch runs.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio474380_track_types, R.array.Audio474380_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A max age of one day, or 0 while track info is showing or pending.
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Without a feed track the playlist is built synchronously from the resource arrays.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The synchronous path uses the same storage key, modes and playlist id as
				// expandPlaylist, so both produce playlists that isSamePlaylist can match.
				builder.storageKey = "Audio474380/playlist_4";
				Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio474380_track_files,
					R.array.Audio474380_track_titles, R.array.Audio474380_track_descriptions,
					R.array.Audio474380_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.playlistId = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// While the manager is already loading, the flags come from the saved state; only a
			// fresh start works them out again, and the refresh indicator is shown if an expansion
			// is running.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio474380_track_types, R.array.Audio474380_track_files);
			}
			if (Audio474380_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		//volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Records the current rotation of the default display.
			displayRotation = display.getRotation();
		}

		// -1 takes the toolbar theme's color; onToolbarSwatchReady may call this again later with
		// a swatch color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				// Managed dialogs are created once per id and reused; onPrepareDialog fills in the
				// content every time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_TRACK_INFO_WAIT:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog stops the running task and removes the dialog, so the
				// next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is shown as an always-visible action with the share icon, or removed
		// entirely when sharing is off.
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		//show refresh indicator if pending
		if (needRefreshAction)
		{
			// The refresh item is kept only for expandable playlists; a progress start requested
			// before the menu existed is applied now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The info task is cancelled so its callback cannot show a dialog after the activity is
		// gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * handle selection of menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean itemHandled;

		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This item always shows the no_current_track toast.
				Toast.makeText(Audio474380.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first so refreshPlaylistAdapter can restore it when
				// the expanded playlist arrives.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				itemHandled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				itemHandled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				itemHandled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				itemHandled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.share:
			{
				String shareText = "";
				// When the service has a track its now-playing title is shared, even if it belongs
				// to another playlist; a remote url is appended after a space.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getTrackTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}

					//append location of current track, if remote
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeTrack(playlist.getCurrentItem());
				}

				// Any case that produced no text falls back to listening to the default brand
				// name.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, NameFormatter.getDefaultName(this, brandId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				itemHandled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Both shuffle items report false, so the event also goes on to
				// super.onOptionsItemSelected.
				itemHandled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				itemHandled = true;
				break;
			}
			default:
			{
				itemHandled = false;
				break;
			}
		}

		// Items not handled here go on to the base class.
		return itemHandled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		//save list scroll state
		saveListState();

		// Cleared on every pause; only onRetainCustomNonConfigurationInstance sets it again.
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				// The content is filled only while showingTrackInfo is true; each section's
				// heading, line and text are shown when its value is non-empty and hidden
				// otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null)
					{
						// An empty or null title shows the track_has_no_title text.
						view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					//artist
					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					//album
					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					//year
					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					//shoutcast
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					//description
					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							//restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout, when the
								// description text has a height to scroll through.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headerView != null)
						{
							headerView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_TRACK_INFO_WAIT:
				// Picks the loader by source: live streams fetch stream stats unless that url
				// already failed, assets open a file descriptor, and other items are read by url.
				AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.source.isLive())
					{
						if (differsFromLastFailedStream(item.url))
						{
							pendingItem = item;

							//get the stream info for the selected item
							Audio474380_StreamInfoCallback metaDataListener = new Audio474380_StreamInfoCallback(this, item);
							StreamInfoTask infoTask = new StreamInfoTask(metaDataListener);
							trackInfoTask = infoTask;
							infoTask.execute(new String[]{item.url});
						}
						else
						{
							//no track info available
							onTrackInfoLoaded(item, StreamStats.empty());
						}
					}
					else
					{
						pendingItem = item;

						//get the file info for the selected item
						Audio474380_TrackInfoCallback metaDataListener = new Audio474380_TrackInfoCallback(this, item);
						if (item.isAsset())
						{
							AssetInfoTask infoTask = new AssetInfoTask(metaDataListener);
							trackInfoTask = infoTask;
							try
							{
								String filename = item.url;
								String path = playlist.folder;
								// Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; a
								// null or empty folder leaves "a.mp3".
								String assetPath = path != null && !"".equals(path) ? path + "/" + filename : filename;
								infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the task and pending item are
								// cleared and a failure runnable is posted instead of a result.
								e.printStackTrace();

								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio474380_AssetOpenFailureRunnable(this, item));
								}
							}
						}
						else
						{
							FileInfoTask infoTask = new FileInfoTask(metaDataListener);
							trackInfoTask = infoTask;
							infoTask.execute(new String[]{item.url});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// With no pending item, Audio474380_MissingItemRunnable is posted instead of starting a
						// load.
						handler.post(new Audio474380_MissingItemRunnable(this));
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		//check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// The submenu item for the current shuffle mode is checked; any mode other than
				// SEQUENTIAL checks the shuffle-on item.
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		//check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Defaults to the off item, so any repeat mode other than ONE_TRACK or ALL_TRACKS
				// checks off.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SAVE_RINGTONE:
				// grantResults can be empty when the permission prompt was interrupted, which
				// counts as denied; the stored track index is used because the callback carries
				// none.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SAVE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SAVE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every outcome, including denial and codes this
		// activity does not own.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart: EXPANDED expands again, SAVED reloads
		// with a one-day max age, other states do nothing.
		if (playlistExpandable)
		{
			// Ads are refreshed only when the playlist is expandable.
			AdLoader.refresh();

			PlaylistStatus status = Audio474380_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item being loaded is saved only when present, so onCreate can treat its presence as
		// an info request still pending.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		//save scroll position of the track info dialog
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		//bind to the audio service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.syriVan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.syriVan.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		//register the audio service receiver
		if (audioReceiver == null)
		{
			// Each receiver is created and registered only when its field is null; onStop
			// unregisters it and nulls the field, so one start registers it once.
			IntentFilter audioIntentFilter = new IntentFilter("com.syriVan.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.syriVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.syriVan.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.syriVan.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.syriVan.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}

		//register the ringtone service receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.syriVan.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.syriVan.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		//register the playlist manager receiver
		if (playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.syriVan.Audio474380.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.syriVan.Audio474380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.syriVan.Audio474380.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.syriVan.Audio474380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.syriVan.Audio474380.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		//register the cache service receiver
		if (cacheReceiver == null)
		{
			IntentFilter cacheIntentFilter = new IntentFilter("com.syriVan.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
		}

		// Called before the service connects, this shows the disabled, reset controls until
		// onServiceConnected refreshes them.
		updateControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		//save the playlist unless the manager is already saving it
		if (playlistExpandable && !Audio474380_PlaylistManager.isSaving(this))
		{
			// Expandable playlists are saved on every stop unless a save is already running.
			savePlaylist();
		}

		// The sync task is cancelled because the cache service is about to be unbound.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		//unbind if we are bound
		if (serviceBound || bindRequested)
		{
			// Unbinding also runs when a bind was only requested, since bindService already
			// registered the connection.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		//unregister receivers
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so the next lookups find the views again after a restart.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int accentColor, int vibrantColor)
	{
		// An accent of -1 leaves the controls background as it is; the vibrant color is passed on
		// even when -1, which selects the toolbar theme's color.
		if (accentColor != -1)
		{
			toolbarColor = accentColor;

			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//receives the results of the ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.syriVan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.syriVan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	//receives the playlist manager broadcasts
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.syriVan.Audio474380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				//give the playlist to the service if it has none or is playing the same one
				boolean applyToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// The stored modes are read before the swap so the loaded playlist takes the
				// user's choices rather than the file's.
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio474380_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistAdapter();
					updateIndicators();
					// A loaded playlist is saved again right away, after the modes and current
					// track have been applied.
					savePlaylist();
					if (applyToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
					updateControls();

					//fix up UI if paused
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						startTimeBlink();
					}
				}
				return;
			}
			if ("com.syriVan.Audio474380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable file the playlist is built from the resource arrays through the
				// manager.
				expandPlaylist();
				return;
			}
			if ("com.syriVan.Audio474380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load, except there is no save here and the refresh indicator is
				// hidden afterwards.
				boolean applyToService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio474380_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistAdapter();
					updateIndicators();
					if (applyToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}

				hideRefreshAction();
				return;
			}
			// Only ERROR broadcasts carry a status to act on; of these only ERROR_EXPANDING hides
			// the indicator, and valueOf throws on a name that is not a PlaylistStatus constant.
			if (!"com.syriVan.Audio474380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.syriVan.Audio474380.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.syriVan.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A changed cache entry is redrawn in its row. The sync is not run again from here,
			// because the states it sets come back as this broadcast.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	//receives the state changes of the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			//only interested if the service plays our playlist
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.syriVan.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.syriVan.extra.STATE");
				intent.getIntExtra("com.syriVan.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateName))
				{
					// Preparing shows the pause button at once and resets the time, before any
					// position is known.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop, a real title is cleared to an empty string while the no_track
					// placeholder is left showing.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Playing calls updateControls to read the duration again and restart the
					// progress updates.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// Paused shows the play button and blinks the current time until playback
					// resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// After any state change the list is redrawn and the cache states synced again, so
				// each row's cache state follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				syncCache();
				return;
			}
			if ("com.syriVan.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0 and moves the bar to the start.
					int audioPos = intent.getIntExtra("com.syriVan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(audioPos);
					setCurrentTimeText(TimeFormat.format(audioPos));
				}
				return;
			}
			if ("com.syriVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				//use status text if already stopped
				String nowPlaying = intent.getStringExtra("com.syriVan.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; while the service is stopped and a
				// real title is showing, the new text is blanked instead.
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			// An error broadcast shows its message in the title; TRACK_CHANGED falls through with
			// no action here.
			if (!"com.syriVan.broadcast.TRACK_CHANGED".equals(action)
				&& "com.syriVan.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.syriVan.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	//syncs the cache states of the playlist items with the file cache and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute; the task reads the playlist and both services through
		 * it.
		 */
		Audio474380 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Nothing is synced without a playlist and a bound cache service; the result is then
			// false and onPostExecute does not redraw.
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Read once per run, so the whole pass uses the same network and download state.
				boolean networkAvailable = DeviceState.isNetworkAvailable();
				boolean canDownload = DeviceState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item so no row matches.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String location = item.url;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(location))
							{
								CacheItem cacheItem = activity.cacheService.getItem(location);
								// The downloaded flag is kept only while the network is available
								// and the file still exists; a DOWNLOADED state without the flag
								// sets the flag in that case and resets to NONE otherwise.
								if (cacheItem.downloaded)
								{
									// A downloaded flag is cleared when no network is available or
									// the file is gone.
									if (!(networkAvailable && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemDownloaded(location, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (networkAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemDownloaded(location, true);
									}
									else
									{
										activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when downloads are allowed and
								// the item is downloadable and not live.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
									{
										activity.cacheService.downloadItem(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
								{
									activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left alone in any
							// other state.
							if (playingThis && isCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(location, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the player service only the download flags are reconciled, using the
					// same file and network rules as above.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String location = item.url;
							if (activity.cacheService.hasItem(location))
							{
								CacheItem cacheItem = activity.cacheService.getItem(location);
								if (cacheItem.downloaded)
								{
									if (networkAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemDownloaded(location, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (networkAvailable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemDownloaded(location, true);
									}
									else
									{
										activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
									}
								}
								// Every reconciled entry that was not skipped by a continue counts
								// as a change.
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when the pass changed something and was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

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

/**
 * Implements the row click and row menu callbacks of PlaylistAdapter and the click listener for
 * the transport buttons; refreshList constructs the adapter with this activity in those roles.
 */
public class Audio474379 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Created together with the activity, so it posts to the main looper; showTrackInfo and the
	 * asset-failure path post through it so that dialog work from the info-task callbacks runs on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track to start once both the playlist and the player service are ready; -1 means none. It is
	 * read from EXTRA_AUTO_PLAY_TRACK in onCreate and reset to -1 by whichever of
	 * onServiceConnected or refreshList uses it first.
	 */
	private int autoPlayTrack = -1;
	private static boolean firstLaunch = true;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so all instances share one checker; isParentReachable queries it with PARENT_FLAVOR.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before replacing
	 * it, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Taken from the binder in playerConnection and cleared in onDestroy. It is null until the
	 * first bind completes, so callers check it before use.
	 */
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list the activity shows. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and
	 * onServiceConnected may swap in the service's own instance so both sides share one object.
	 */
	private Playlist playlist;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the last one instead of
	 * queueing another.
	 */
	private Toast toast = null;

	/**
	 * Feature switches for the context menu and the share action. All start true and are checked
	 * both when a menu is built and when an item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * True when Playlist.isExpandable reports that the resource arrays must go through the
	 * playlist manager. It picks the load and save path in onCreate, onRestart and onStop, and it
	 * is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item from the last onCreateOptionsMenu, or null when that item was removed or no
	 * menu exists yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation then. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, the next point at which the playlist and the service are both ready starts track
	 * 0 and clears the flag. onCreate clears it, and autoPlayTrack takes priority over it.
	 */
	private boolean refreshPending;

	/**
	 * Request code and list position of a set-sound request that is waiting on a dialog, the
	 * system settings screen or a permission result; -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundPosition = -1;

	/**
	 * True while cacheConnection is connected; pendingLoad is cleared on disconnect.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheApi pendingLoad;

	/**
	 * Each receiver is non-null only between its registration in onStart and its unregistration in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * All four receivers listen through this in-process manager, so they only get broadcasts sent
	 * inside the app.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * pendingRequestCode and pendingSoundPosition are stored first because the permission result
	 * arrives later in onRequestPermissionsResult.
	 */
	private void requestSetSound(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingSoundPosition = position;
		// Storage permission is still missing: either explain it first or ask directly, then
		// finish in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// True when the user denied the permission before without choosing not to be asked
			// again, so the reason is shown before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override public void onClick(final DialogInterface di, final int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode doubles as the permission request
										// code, so onRequestPermissionsResult can tell which sound
										// type was asked for.
										ActivityCompat.requestPermissions(Audio474379.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									// The same listener serves the Cancel button, so any button
									// other than OK drops the pending request.
									default:
										pendingRequestCode = -1;
										pendingSoundPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override public void onCancel(final DialogInterface di)
							{
								pendingRequestCode = -1;
								pendingSoundPosition = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission is already held, so the sound is set now. Request codes 1, 2 and 3 map to
			// the ringtone, notification and alarm types.
			switch (requestCode)
			{
				case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// No permission callback follows in this branch, so the pending values are cleared
			// here.
			pendingRequestCode = -1;
			pendingSoundPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, provided it is no older
	 * than maxAge. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver. onCreate passes 0 while track info is shown or being restored and
	 * one day otherwise; onRestart passes one day.
	 */
	private void loadPlaylist(final long maxAge)
	{
		Intent intent = new Intent("com.syriVan.Audio474379.PlaylistManager.action.LOAD", null,
				this, Audio474379_PlaylistManager.class);
		intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", "Audio474379_playlist.json");
		intent.putExtra("com.syriVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds the share text for one item. Example: title "Song", artist "Band", no album and year
	 * "1999" give "Song (Band, 1999)", and a remote item then adds a space and its URL. With no
	 * title, the URL alone is used. An item with neither gives "", which callers replace with the
	 * default name. A non-empty result is wrapped in the listening_to string.
	 */
	private String getListeningText(final AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = !(artist == null || artist.length() == 0);
				boolean hasAlbum = !(album == null || album.length() == 0);
				boolean hasYear = !(year == null || year.length() == 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					// Only the parts that are present are joined with ", ": artist and album give
					// "(Band, Album)", album alone gives "(Album)", and year alone gives "(1999)".
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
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
				nowPlayingText = title;
				if (audioItem.isRemote())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.url;
				}
			}
			else
			{
				// For an untitled item the URL takes the title's place, and the remote-URL suffix
				// is not added a second time.
				String filePath = audioItem.url;
				if (filePath != null && filePath.length() > 0)
				{
					nowPlayingText = audioItem.url;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Callers use this when canWriteSettings is false. OK opens the system write-settings screen
	 * for this package, and onActivityResult, on WRITE_SETTINGS_REQUEST_CODE, picks up the stored
	 * request code and position.
	 */
	private void requestWriteSettings(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingSoundPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface di, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:

								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.syriVan"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;

							default:
								pendingRequestCode = -1;
								pendingSoundPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(final DialogInterface di)
					{
						pendingRequestCode = -1;
						pendingSoundPosition = -1;
					}
				});
	}

	/**
	 * Installs toPlaylist in the player service while keeping the track the service is playing. If
	 * the service's playlist is a different object and not the same list as toPlaylist, it returns
	 * without touching the service. With no service playlist, toPlaylist is installed as it is.
	 */
	private void mergePlaylist(final Playlist toPlaylist)
	{
		if (audioService != null && toPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Callers have already stored toPlaylist in the playlist field, so this branch
				// runs when the service holds a list that is not sameAs the new one.
				if (!servicePlaylist.sameAs(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(toPlaylist))
					{
						return;
					}
					// The service's own index is kept only while its item is still the track the
					// service reports; otherwise toPlaylist is searched for that track, by item
					// first and then by URL. Example: the playing entry moved from index 3 to 5 in
					// the new list, so the lookup finds 5.
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							newIndex = toPlaylist.indexOf(serviceItem);
							if (newIndex == -1)
							{
								newIndex = toPlaylist.indexOf(serviceItem.url);
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					// A failed lookup (-1) leaves toPlaylist's own index unchanged.
					if (toPlaylist.isValidIndex(newIndex))
					{
						toPlaylist.setCurrentIndex(newIndex);
					}
				}
				toPlaylist.playerState = audioService.getState();
			}
			// playlistIndex is reset to 0 at each setPlaylist call in this activity.
			audioService.setPlaylist(toPlaylist);
			audioService.playlistIndex = 0;
		}
	}

	/**
	 * Builds the transport bar, list and theme, restores dialog and refresh state, then obtains
	 * the playlist in one of two ways: by asking the manager service to load or expand it, or by
	 * building it straight from the resource arrays. Service binding waits for onStart.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean restoringTrackInfo = false;
		setToolbarTitle(R.string.Audio474379_activity_title);
		// setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout; if
		// inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility on each state change; the other buttons only need their click listener.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// The list view's own size does not depend on its contents, so item changes do not force
		// it to relayout.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the brand id as not yet resolved. An id already set is kept.
		if (brandId == -1)
		{
			brandId = NameFormatter.getDefaultBrandId(this);
		}

		// Restores the track-info dialog texts, the status title and the refresh flags that
		// onSaveInstanceState wrote under the SAVED_INSTANCE_ keys.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
			lastFailedStreamUrl = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
			// A restored pendingItem means a track-info fetch was in progress. It counts as
			// restoring track info, so the playlist below is reloaded with max age 0.
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_EXPANDABLE);
		}

		// autoPlayTrack comes from the launching intent and waits here until the player service is
		// bound.
		Intent callingIntent = getIntent();
		if (callingIntent != null)
		{
			autoPlayTrack = callingIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			callingIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		refreshPending = false;

		// A load or build starts only when the manager is idle. If it is already loading or
		// expanding, the running job is left to finish and its broadcast is handled by
		// PlaylistManagerReceiver.
		if (!Audio474379_PlaylistManager.isLoadingOrExpanding(this))
		{

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio474379_track_types, R.array.Audio474379_track_files);
			if (playlistExpandable)
			{

				needRefreshAction = true;
				// While track info is shown or being restored, the load is asked for with max age
				// 0 instead of one day.
				long maxLoadAge = DEFAULT_MAX_LOAD_AGE_MILLISECS;
				if (showingTrackInfo || restoringTrackInfo)
				{
					maxLoadAge = 0;
				}
				loadPlaylist(maxLoadAge);
			}
			else
			{

				// A list that needs no expanding is built synchronously from the four resource
				// arrays, under the same storage key and playlist id that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio474379/" + "playlist_1";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio474379_track_files,
						R.array.Audio474379_track_titles,
						R.array.Audio474379_track_descriptions,
						R.array.Audio474379_track_types);

				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();

				playlist = resourceExpander.build();

				// Neither service is bound yet at this point, so refreshList only attaches the
				// adapter and starts a sync that finds no cache service. Autoplay happens later in
				// onServiceConnected, and cacheConnection starts another sync.
				refreshList();
			}
		}

		else
		{

			// On a fresh start with the manager busy, the flags are derived again; on recreation
			// they came from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio474379_track_types, R.array.Audio474379_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio474379_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// displayRotation records the display rotation at creation time.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 takes the icon and text colours from the toolbar theme until onToolbarSwatchReady
		// supplies real ones.
		applyColorTheme(-1);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume()
	{
		super.onResume();
	}

	/**
	 * Each time the activity leaves the foreground, stores the first fully visible row, the
	 * current track and the player state for restoreListPosition.
	 */
	@Override public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Returning from the stopped state with an expandable list: the manager's status decides the
	 * next step. EXPANDED starts another expansion, SAVED reloads the saved file if it is at most
	 * a day old, and any other status leaves the list as it is.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio474379_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DEFAULT_MAX_LOAD_AGE_MILLISECS);
			}
		}
	}

	/**
	 * Cancels a running track-info fetch and drops the pending item and the service reference;
	 * unbinding already happened in onStop.
	 */
	@Override public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state that onCreate reads back. pendingItem is saved only while a fetch is in
	 * progress, and onCreate treats it as restoring track info.
	 */
	@Override public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (pendingItem != null)
		{
			state.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, pendingItem);
		}

		state.putString(SAVED_INSTANCE_LAST_BAD_HTML, lastFailedStreamUrl);
		state.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is shown; otherwise no
		// offset is written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(SAVED_INSTANCE_START_PROGRESS, startProgressWhenReady);
		state.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(SAVED_INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
		state.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
	}

	/**
	 * Loads the content ad again into the same container when the base activity signals a delayed
	 * load.
	 */
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Connection to AudioService. On connect it takes the service from the binder, reconciles the
	 * playlists and runs any pending autoplay; on disconnect only serviceBound is cleared.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder is a ServiceBinder whose reference yields the service object.
			audioService = (AudioService)((ServiceBinder)service).reference.get();
			serviceBound = true;
			// updatePlaybackUi runs before the playlists are reconciled, so it compares against
			// the activity's current playlist.
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// There are three cases. If the service already plays this list, its instance is
				// adopted. If the service has no list or an empty one, it is given this one. If it
				// plays another list, both keep their own.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// The service already plays this playlist; adopt its copy.
						playlist = servicePlaylist;
						audioService.playlistIndex = 0;
						audioService.setRequeue(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{

					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setRequeue(false);
				}
				// autoPlayTrack takes priority over refreshPending, and each is cleared once used.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else
				{
					if (refreshPending)
					{
						playTrackAt(0);
						refreshPending = false;
					}
				}
			}

			// The icons follow the saved modes even when no playlist exists yet.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override public void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it selects the shared cache file, merges this
	 * screen's own cache file into it and deletes that file, then starts a sync so the row states
	 * match the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");

			audioCacheService.mergeAndDeleteCache("Audio474379_cache.dat");
			startCacheSync();
		}

		@Override public void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * Looks the view up lazily and caches it, and tolerates a missing view; setTotalTimeText works
	 * the same way.
	 */
	private void setCurrentTimeText(final String currentTimeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTotalTimeText(final String totalTimeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Ticks once per second while the service is playing: it sets the seek bar and the current
	 * time, then reposts itself on the seek bar. It stops once playback stops or once onStop drops
	 * the seek bar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					String text;
					// -1 is the service's no-position value. The label then shows 0:00, and the
					// bar, which clamps to its range, shows the start.
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(position);
						text = "0:00";
					}
					setCurrentTimeText(text);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * statusText is set even when no title view exists, so onSaveInstanceState and the no_track
	 * checks see the last text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Blinking marks a paused track; both starting and stopping do nothing without a timer.
	 */
	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Stopping also makes the time visible again, since the blink may have left it hidden.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Next visibility for the blink: the first tick hides the time, the next shows it, and so on.
	 */
	private boolean blinkToggle = false;

	// Toggles the current time display while playback is paused.
	private BlinkTask blinkTimer = new BlinkTask(new Runnable()
	{
		@Override public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkToggle ? View.VISIBLE : View.INVISIBLE);
				blinkToggle = !blinkToggle;
			}
		}
	});

	/**
	 * audio_main is the layout for the whole screen, which the base activity installs through this
	 * call.
	 */
	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, PARENT_FLAVOR);
	}

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * -1 until onCreate resolves the default brand id; it selects the default name used in share
	 * texts.
	 */
	int brandId = -1;
	/**
	 * The last real toolbar colour, painted on the controls bar.
	 */
	private int toolbarSwatch;
	/**
	 * Initial colours until applyColorTheme runs. iconColor marks active controls, and
	 * inactiveIconColor marks the off states of shuffle and repeat.
	 */
	private int iconColor = -536870913;
	private int inactiveIconColor = -536870913;

	/**
	 * A textColor of -1 takes the icon colour from the toolbar theme style. inactiveIconColor is that
	 * style blended with iconColor, and it is the colour used for the shuffle and repeat icons in
	 * their off states.
	 */
	private void applyColorTheme(int textColor)
	{
		if (textColor == -1)
		{
			// A resId of 0 means no toolbar theme resolved, and the previous iconColor stays.
			int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				iconColor = ThemeUtils.getDefaultThemeColor(ThemeUtils.resolveTheme(this, resId));
			}
		}
		else
		{
			iconColor = textColor;
		}
		// Without a toolbar theme, the off state uses the same colour as the active one.
		inactiveIconColor = iconColor;
		int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			inactiveIconColor = ThemeUtils.getColorForTheme(ThemeUtils.resolveTheme(this, resId), iconColor);
		}

		// SRC_IN tints the whole glyph in the chosen colour. Shuffle and repeat start in the off
		// colour, and updateShuffleIcon and updateRepeatIcon set their on colours.
		ImageView iv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(iconColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(iconColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(iconColor);
		}
	}

	/**
	 * The controls background changes only for a real swatch. The colours are reapplied in every
	 * case, and a text colour of -1 falls back to the theme.
	 */
	@Override protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		if (swatch != -1)
		{
			toolbarSwatch = swatch;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarSwatch);
			}
		}

		applyColorTheme(textColor);
	}


	/**
	 * Builds the options menu from the saved flags. The share item is pinned as an action. The
	 * refresh item stays only when the list can be refreshed, and it then starts any animation
	 * requested before the menu existed.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio entry that matches the saved mode each time the menu opens; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks Off.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu submenu;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int itemId;

				boolean modeIsSequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);

				if (modeIsSequential)
				{
					itemId = R.id.shuffle_mode_off;
				}
				else
				{
					itemId = R.id.shuffle_mode_on;
				}
				menuItem = submenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				menuItem = submenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled here. The rest, including both shuffle entries, go on to
	 * super.onOptionsItemSelected.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId)
		{
			// Repeat changes need a playlist; without one, the item is passed to super.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// This menu entry always answers with the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position, then re-expands the playlist through the manager; the
			// spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// Stop is sent to the service as an intent on its stop action rather than as a direct
			// call.
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent svc = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(svc);
				}
				handled = true;
				break;
			}

			// The share text comes from the first source that has one. First is the service's
			// track title, unless it is the no_track text, plus the URL of a remote current item.
			// Next is the playlist's current item through getListeningText. Last is the
			// listening_to string with the default brand name.
			case R.id.share:
			{
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							nowPlayingText = getString(R.string.listening_to, title);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.url;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						nowPlayingText = getListeningText(playlist.getCurrentItem());
					}
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to,
							NameFormatter.getDefaultName(this, brandId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist, persists it, and shows
	 * displayText when one is given; menu callers pass null, so they change the mode without a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText)
	{
		if (playlist != null)
		{
			// Switching to SHUFFLE reshuffles at once; switching back to SEQUENTIAL only changes
			// the mode field.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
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
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{

				// The service playlist is reshuffled only when it does not hold all of the
				// activity's own tracks, so a shared instance is not shuffled twice. With no
				// activity playlist it is always shuffled.
				if (playlist != null ? !servicePlaylist.containsAll(playlist) : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				// Stored by enum name, which loadShuffleMode parses back with valueOf; commit
				// writes synchronously before returning.
				ed.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				ed.commit();
			}
		}
		if (displayText != null && displayText.length() > 0)
		{
			showToast(displayText);
		}
	}

	/**
	 * Shuffle on uses the plain iconColor. Off and unknown modes use the blended inactiveIconColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;

				// SHUFFLE keeps the current drawable and changes only its tint.
				case SHUFFLE:
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Follows the same pattern as setShuffleMode: the service, the activity playlist, the icon,
	 * then the PREF_REPEAT_MODE preference and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String displayText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PREF_REPEAT_MODE, mode.name());
				ed.commit();
			}
		}
		if (displayText != null && displayText.length() > 0)
		{
			showToast(displayText);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat glyph in the off colour; ONE_TRACK swaps to the
	 * repeat-one glyph.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty text shows nothing; otherwise the shared Toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other type; the callers here pass only the ringtone, notification and alarm types.
	 */
	private String getSoundTypeName(int soundType)
	{
		int stringId = 0;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	/**
	 * Each request code maps to one RingtoneManager type. pendingSoundPosition is passed on as the
	 * list position stored by requestSetSound or requestWriteSettings.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE:

				// An empty grantResults array, which the platform sends when the request is
				// cancelled, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingSoundPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingSoundPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingSoundPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, including request codes handed to super.
		pendingRequestCode = -1;
		pendingSoundPosition = -1;
	}

	/**
	 * Returning from the write-settings screen: if the grant is now there and a request is stored,
	 * requestSetSound continues with the storage step and stores the values again; otherwise the
	 * pending request is dropped. Every result is still passed to super.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingSoundPosition != -1)
					{
						requestSetSound(pendingRequestCode, pendingSoundPosition);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingSoundPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE hides the ringtone
	 * entry and blocks setting a ringtone.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only or absent storage blocks setting a sound.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio474379_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * The checks run in order: storage mounted, a playlist, a valid position, not a live stream,
	 * and a phone radio when the type is ringtone. The first failing check shows a toast. If all
	 * pass, SetRingtoneService gets the item, the playlist folder and the type, and it reports
	 * back with RINGTONE_SET or ERROR. Example: position -1 fails isValidIndex, so the
	 * could-not-get-item toast appears.
	 */
	private void setAsSound(int position, int type)
	{
		int messageId;
		String errorText;
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null)
				{

					if (audioItem.source.isLive())
					{
						messageId = R.string.unable_to_set_live_stream;
						errorText = getString(messageId, getSoundTypeName(type));
						Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.syriVan.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.syriVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.syriVan.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					messageId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			messageId = R.string.unable_to_set_no_external_storage;
			errorText = getString(messageId, getSoundTypeName(type));
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The last text put in the title slot. It is saved across recreation and compared with the
	 * no_track text before being overwritten.
	 */
	private String statusText;

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; a value must be read under the same
	 * key it was saved under.
	 */
	public static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	public static final String SAVED_INSTANCE_LAST_BAD_HTML = "LastBad7Html";
	public static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	public static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	public static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	public static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	public static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	public static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	public static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	public static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	public static final String SAVED_INSTANCE_START_PROGRESS = "StartProgressWhenActionReady";
	public static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	public static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";
	public static final String SAVED_INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Asks the manager to expand the resource arrays into a full playlist and save it as JSON. The
	 * playlist built here carries the storage key, the modes and the id but no resource arrays,
	 * and it becomes the manager's current playlist. The array ids travel as extras, and
	 * PLAYLIST_EXPANDED or ERROR returns the result while the refresh spinner runs.
	 */
	private void expandPlaylist()
	{
		final String playlistFileName = "playlist_1";
		final int filesRes = R.array.Audio474379_track_files;
		final int titlesRes = R.array.Audio474379_track_titles;
		final int descriptionsRes = R.array.Audio474379_track_descriptions;
		final int trackTypesRes = R.array.Audio474379_track_types;
		Intent intent = new Intent("com.syriVan.Audio474379.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio474379_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		final String folder = "Audio474379";
		expander.storageKey = folder + "/" + playlistFileName;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		Playlist newPlaylist = expander.build();
		Audio474379_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.syriVan.PlaylistManager.extra.FILES_RES_ID", filesRes);
		intent.putExtra("com.syriVan.PlaylistManager.extra.TITLES_RES_ID", titlesRes);
		intent.putExtra("com.syriVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsRes);
		intent.putExtra("com.syriVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesRes);
		intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", "Audio474379_playlist.json");
		intent.putExtra("com.syriVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The empty body means the base activity's handling of the leave hint does not run for this
	 * screen.
	 */
	@Override protected void onUserLeaveHint()
	{

	}

	/**
	 * One day: the oldest saved playlist that onCreate and onRestart accept.
	 */
	public static final long DEFAULT_MAX_LOAD_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Kept apart from the permission codes 1 to 3, so the settings result and the permission
	 * results cannot be confused.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Each code stands for one sound type; it is passed to the permission request and also stored
	 * in pendingRequestCode.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Keys in the PREFS file that hold RepeatMode and ShuffleMode names.
	 */
	public static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	public static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Intent extras read in onCreate.
	 */
	public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Flavor passed to the parent checker.
	 */
	private static final String PARENT_FLAVOR = "material";

	private int displayRotation = -1;

	/**
	 * Texts and scroll offset of the track-info dialog; showTrackInfo fills them and they are
	 * saved in the instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * URL of the last stream whose stats request failed; a new request for that same URL skips the
	 * network and shows empty stats. volatile makes a write from the stream-info callback visible
	 * to the UI thread.
	 */
	volatile String lastFailedStreamUrl;

	/**
	 * The item whose details are being fetched. It is non-null while the progress dialog is up and
	 * is saved, so a fetch survives recreation.
	 */
	AudioItem pendingItem;

	/**
	 * The running fetch, cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	InfoTask infoTask;

	/**
	 * Managed dialog ids handled in onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_GETTING_TRACK_INFO = 3;

	public static final int DIALOG_TRACK_INFO = 2;

	/**
	 * True while the track-info dialog is open; its OK button and cancel both clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A null URL counts as not different, so a live item without a URL gets empty stats at once.
	 */
	private boolean differsFromLastFailedStream(String url)
	{
		return url != null && !url.equals(lastFailedStreamUrl);
	}

	/**
	 * False while the cache service is unbound or the name is empty; otherwise it checks that the
	 * cache's path for the file exists on disk.
	 */
	private boolean isCachedFileStored(String filePath)
	{
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getItemPath(filePath)).exists();
	}

	/**
	 * Called when a stream fetch ends. It clears the task and the pending item at once, then, on
	 * the UI thread, replaces the progress dialog with the track-info dialog. Stream stats fill
	 * the listener block; both null and StreamStats.empty() (compared by reference) leave it
	 * blank.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if (stats != null && stats != StreamStats.empty())
					{
						final String newLine = System.getProperty("line.separator");
						trackInfoTitle = item.title;

						if (stats.getSongTitle().length() > 0)
						{
							// Example: title "Radio" and song "Tune" give "Radio", two line
							// breaks, then "Tune".
							trackInfoTitle += newLine + newLine + stats.getSongTitle();
						}

						// Five lines: online status, current and unique listeners, peak listeners,
						// maximum listeners, and bitrate.
						trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream details have no artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastFailedStream(item.url);
				}
			});
		}
	}

	/**
	 * True when the service holds this same list, whether it is playing, paused or stopped;
	 * transport actions and player broadcasts are acted on only in that case.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Runs before each display of a managed dialog. For track info, it copies the stored texts
	 * into the view and hides each empty section. For the progress dialog, it is where the fetch
	 * for pendingItem starts.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView tv;
						tv = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (tv != null)
						{
							String text;
							// An empty title shows the no-title string, while the other empty
							// sections are hidden instead.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							{
								text = trackInfoTitle;
							}
							else
							{
								text = getString(R.string.track_has_no_title);
							}
							tv.setText(text);
						}
						View heading, separator;
						heading = trackInfoView.findViewById(R.id.artist_heading);
						separator = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (separator != null) separator.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (separator != null) separator.setVisibility(View.GONE);
							if (tv != null) tv.setVisibility(View.GONE);
						}
						heading = trackInfoView.findViewById(R.id.album_heading);
						separator = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (separator != null) separator.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (separator != null) separator.setVisibility(View.GONE);
							if (tv != null) tv.setVisibility(View.GONE);
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						separator = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (separator != null) separator.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (separator != null) separator.setVisibility(View.GONE);
							if (tv != null) tv.setVisibility(View.GONE);
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						separator = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (separator != null) separator.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (separator != null) separator.setVisibility(View.GONE);
							if (tv != null) tv.setVisibility(View.GONE);
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						separator = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (separator != null) separator.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);

								// The scroll is posted so it runs after layout, when the text's
								// height is known.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable()
									{
										@Override public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});

								}
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (separator != null) separator.setVisibility(View.GONE);
							if (tv != null) tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				// With no pending item there is no fetch to run, so the progress dialog removes
				// itself.
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;

					// Streams are queried by URL unless the URL is the one recorded in
					// lastFailedStreamUrl. Assets are opened through the AssetManager, and other items are
					// read by path.
					if (item.source.isLive())
					{
						if (differsFromLastFailedStream(item.url))
						{

							pendingItem = item;

							StreamInfoListener listener = new StreamInfoListener()
							{
								@Override public void onStreamInfo(final StreamStats stats)
								{
									// A null result records the URL, so the next request for that
									// stream skips the network.
									if (stats == null)
										lastFailedStreamUrl = item.url;
									showTrackInfo(item, stats);
								}
							};

							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;

							streamTask.execute(new String[]{item.url});
						}
						else
						{
							showTrackInfo(item, StreamStats.empty());
						}
					}
					else
					{

						pendingItem = item;

						// Results for files and assets go through this callback object rather than
						// through showTrackInfo.
						TrackInfoListener listener = new Audio474379_TrackInfoCallback(this, item);

						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;

							try
							{
								// Assets live under the playlist folder: folder "music" and URL
								// "song.mp3" open "music/song.mp3", and an empty folder leaves the
								// URL as it is.
								String filePath = item.url;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
								{
									filePath = folder + "/" + filePath;
								}

								// openFd throws IOException for a missing asset or one stored
								// compressed; the catch clears the fetch state and posts the
								// failure handler.
								AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);

								assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio474379_AssetOpenFailureRunnable(this, item));
								}
							}

						}
						else
						{
							// Other non-live items are read using their URL as a file path.
							FileInfoTask fileTask = new FileInfoTask(listener);
							infoTask = fileTask;

							fileTask.execute(new String[]{item.url});
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Each managed dialog is created once; later displays reuse it and go through onPrepareDialog.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater li = LayoutInflater.from(this);

				// Inflated without a parent and kept in trackInfoView for onPrepareDialog.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(Audio474379.this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override public void onClick(final DialogInterface dialog, final int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override public void onCancel(final DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				// Cancelling stops the fetch; nothing else happens if no task is running.
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	/**
	 * OK and Cancel share one listener, which tells them apart by the button id; back or an
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cl)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cl)
				.create()
				.show();
	}

	/**
	 * Handles transport-bar clicks. Play and pause go to the service as intents. Previous and next
	 * do so only when the service holds this list; otherwise they just move the selection and
	 * redraw the rows.
	 */
	@Override public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			switch (viewId)
			{
				case R.id.play:
				{
					// Play hands this list to the service even if another list was playing, and
					// starts at this list's current index, or at 0 without a playlist.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
						String action = audioService.getPlayAction();
						Intent svc = new Intent(action, null, this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null)
						{
							trackIndex = playlist.getCurrentIndex();
						}
						svc.putExtra("com.syriVan.extra.TRACK_INDEX", trackIndex);
						svc.putExtra("com.syriVan.extra.PLAYER_TYPE", 0);
						startService(svc);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
					if (audioService != null)
					{
						Intent svc = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(svc);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent svc = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(svc);
					}
					break;

				case R.id.prev:
				{
					if (isCurrentPlaylistPlaying())
					{
						String action = audioService.getPrevAction();
						Intent svc = new Intent(action, null, this, audioService.getClass());
						startService(svc);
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
					break;
				}

				case R.id.next:
				{
					if (isCurrentPlaylistPlaying())
					{
						String action = audioService.getNextAction();
						Intent svc = new Intent(action, null, this, audioService.getClass());
						startService(svc);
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
					break;
				}

				// The shuffle toggle shows a toast naming the new state.
				case R.id.indicator_shuffle:
				{
					String text;
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{

						text = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
					}
					else
					{

						text = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
					}
					break;
				}

				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// each time.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode newMode = getRepeatMode();
					String message = null;
					switch (newMode)
					{
						case OFF:
							newMode = Playlist.RepeatMode.ONE_TRACK;
							message = getString(R.string.repeating_current_song);
							setRepeatMode(newMode, message);
							break;

						case ONE_TRACK:
							newMode = Playlist.RepeatMode.ALL_TRACKS;
							message = getString(R.string.repeating_all_songs);
							setRepeatMode(newMode, message);
							break;

						case ALL_TRACKS:
							newMode = Playlist.RepeatMode.OFF;
							message = getString(R.string.repeat_is_off);
							setRepeatMode(newMode, message);
							break;
					}
				}
				default:
					break;
			}
		}
	}

	/**
	 * The menu item id carries the list position and the group id selects the action. Groups 1, 6
	 * and GROUP_* must match the ones added in onCreateTrackMenu.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		// Item id -1 has no row, so it goes straight to super.
		int position = item.getItemId();
		if (position != -1)
		{
			int group = item.getGroupId();

			switch (group)
			{
				// Track info: the fetch itself starts when the progress dialog is prepared.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							pendingItem = audioItem;

							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				// Each sound type first needs the write-settings grant, then storage permission;
				// the later steps continue in onActivityResult and onRequestPermissionsResult.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestSetSound(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
						}
						else
						{
							requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
						}
					}
					break;

				case GROUP_NOTIFICATION_SOUND:
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestSetSound(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
						}
						else
						{
							requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
						}
					}
					break;

				case GROUP_ALARM_SOUND:
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestSetSound(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
						}
						else
						{
							requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
						}
					}
					break;

				// Share builds its text with getListeningText and falls back to the default brand
				// name.
				case GROUP_SHARE:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						String message = "";
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								message = getListeningText(audioItem);

								if (message.length() == 0)
								{
									message = getString(R.string.listening_to,
											NameFormatter.getDefaultName(this, brandId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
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
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}

				// Download and play: a PLAY intent for this position is wrapped in a PendingIntent
				// that the cache service receives along with the download. The intent also carries
				// the playlist id, the manager's action prefix and a PendingIntent that reloads
				// the saved playlist. Each PendingIntent takes its own RequestCodes.next() value.
				case PlaylistAdapter.MENU_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							int requestCode = RequestCodes.next();
							String trackTitle = audioItem.title;

							final String PLAY_ACTION = "com.syriVan.audio.action.PLAY";
							Intent intent = new Intent(PLAY_ACTION, null, this, AudioService.class);
							intent.putExtra("com.syriVan.extra.TRACK_INDEX", position);
							intent.putExtra("com.syriVan.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								intent.putExtra("com.syriVan.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.syriVan.extra.PLAYLIST_MANAGER_PREFIX",
									Audio474379_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
							{
								intent.putExtra("com.syriVan.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio474379_PlaylistManager.createLoadIntent(this, "Audio474379_playlist.json");
							intent.putExtra("com.syriVan.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (autoplayIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with the autoplay flag.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.url, false, true, autoplayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.syriVan.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.syriVan.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.syriVan.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.syriVan.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				// Download without playback; live and non-downloadable items are skipped without a
				// message.
				case PlaylistAdapter.MENU_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.url);
							}
							else
							{
								Intent downloadIntent = new Intent("com.syriVan.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.syriVan.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.syriVan.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;

				// Stopping a download needs the bound cache service; without it, nothing happens.
				case PlaylistAdapter.MENU_STOP_DOWNLOAD:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
				}
				break;

				case PlaylistAdapter.MENU_DELETE_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.url);
							}
							else
							{
								Intent deleteIntent = new Intent("com.syriVan.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.syriVan.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
							}
						}
					}
				}
				break;

				// Both goto entries play the row's track.
				case PlaylistAdapter.MENU_GOTO_TRACK:
				case PlaylistAdapter.MENU_GOTO_CURRENT_TRACK:
				{
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause, stop and restart act only when the row is the current track of the list
				// the service holds.
				case PlaylistAdapter.MENU_PAUSE:
					boolean requeuePlaylist = false;
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
						{
							audioService.playlistIndex = 0;
							audioService.setRequeue(requeuePlaylist);
							String action = audioService.getPauseAction();
							Intent svc = new Intent(action, null, this, audioService.getClass());
							startService(svc);
						}
					}
					break;

				case PlaylistAdapter.MENU_STOP:
				{
					boolean requeue = false;
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
						{
							audioService.playlistIndex = 0;
							audioService.setRequeue(requeue);
							String action = audioService.getStopAction();
							Intent svc = new Intent(action, null, this, audioService.getClass());
							startService(svc);
						}
					}
					break;
				}

				// Restart seeks the service to 0 when the row is the current track and resets the
				// cached resume position in either case; the rows are redrawn if a position was
				// reset.
				case PlaylistAdapter.MENU_RESTART:
				{
					boolean requeue = false;
					boolean positionReset = false;
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
						{
							audioService.playlistIndex = 0;
							audioService.setRequeue(requeue);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemPosition(playlist.getUrl(position), 0);
							}
							positionReset = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemPosition(playlist.getUrl(position), 0);
							positionReset = true;
						}
						if (positionReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}

			// Every group listed here counts as handled, even when its conditions skipped the
			// action.
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the row long-press menu. Each entry's id is the row position, and its group selects
	 * the action in onContextItemSelected. Invalid positions get no entries, and the ringtone
	 * entry needs a phone radio.
	 */
	@Override public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneRadio())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Binds the player service once, guarded by bindPending, binds the cache service, and
	 * registers each local receiver not already registered. updatePlaybackUi at the end shows the
	 * idle state until the player binds.
	 */
	@Override public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound)
		{
			if (!bindPending)
			{
				bindPending = true;
				String action = "com.syriVan.audio.action.START";
				Intent svc = new Intent(action, null, this, AudioService.class);
				svc.putExtra("com.syriVan.extra.PLAYER_TYPE", 0);
				// BIND_AUTO_CREATE creates the service if needed; the START action and the player
				// type travel with the bind intent.
				bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start, and onStop unbinds it each time.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syriVan.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syriVan.broadcast.STATE_CHANGED");
			filter.addAction("com.syriVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syriVan.broadcast.POSITION_CHANGED");
			filter.addAction("com.syriVan.broadcast.TRACK_CHANGED");
			filter.addAction("com.syriVan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syriVan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syriVan.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.syriVan.Audio474379.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syriVan.Audio474379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syriVan.Audio474379.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syriVan.Audio474379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syriVan.Audio474379.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart. An expandable list is saved unless the manager is already saving or
	 * expanding; then the cache sync is cancelled, both services are unbound and all receivers are
	 * unregistered. titleView and seekBar are dropped so the next update looks them up again.
	 */
	@Override public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio474379_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindPending)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		unbindService(cacheConnection);
		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * serviceBound follows the player connection. bindPending stays true from bindService until
	 * onStop, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * Redraws the transport bar. When the service holds this list, the bar is live: its range is
	 * the duration, the position and times come from the service, and the ticker starts if
	 * playing. Otherwise everything resets to 0:00, the title shows the no_track text and blinking
	 * stops.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the current text only when there is no title
					// view reference yet, no text, or the no_track text; playTrackAt clears
					// titleView to force this.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					String currentTimeText;
					// -1 means no position yet, so the bar and the label show 0.
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTimeText = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int totalTime = audioService.getDuration();
					String totalTimeText;
					if (totalTime != -1)
					{
						totalTimeText = TimeFormat.format(totalTime);
					}
					else
					{
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}

				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. Only user drags seek, and only while the
				// service still holds this list, though the label always follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override public void onStartTrackingTouch(final SeekBar seekBar)
					{

					}

					@Override public void onStopTrackingTouch(final SeekBar seekBar)
					{

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing and the service
	 * holds this list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts the cache sync over for the current list and cache; owner is set before execute,
	 * because doInBackground reads it at once.
	 */
	private void startCacheSync()
	{
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.owner = this;
		cacheTask.execute();
	}

	/**
	 * Attaches the adapter on first use, or hands it the new playlist, then restores the scroll
	 * position and syncs cache states. With a bound service, it runs a pending autoplay or refresh
	 * start, but only when the service is preparing or is paused on another list. Example:
	 * autoPlayTrack 2 while the service is paused on this same list plays nothing and still clears
	 * the request.
	 */
	private void refreshList()
	{

		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio474379));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		startCacheSync();

		if (playlist != null && audioService != null)
		{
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
				if (!refreshPending)
				{
					// Nothing is pending, so refreshPending stays false.
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * Selects the position in the playlist. Then, if the adapter has an item there and the service
	 * is bound, it hands the playlist over and sends PLAY with the index. titleView is cleared so
	 * updatePlaybackUi takes the service's title. If the service is not bound, the same intent is
	 * used to bind it, and the UI catches up in onServiceConnected.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setRequeue(false);
			String action = audioService.getPlayAction();
			Intent svc = new Intent(action, null, this, audioService.getClass());
			svc.putExtra("com.syriVan.extra.TRACK_INDEX", position);

			startService(svc);
			titleView = null;
			if (!serviceBound)
			{
				bindPending = true;
				bindService(svc, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override public void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Scrolls to the row that saveListPosition stored in the activity's own preferences, or to row
	 * 0 when none is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(STATE_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The PREFS file, shared by all instances, holds the shuffle and repeat modes; it is separate
	 * from the getPreferences file used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS, MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode already falls back to OFF when nothing is stored, so the playlist and service
	 * values are used only when it returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Resolved like getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The stored value must be a RepeatMode name, as setRepeatMode writes it; valueOf throws for
	 * anything else.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Saves the first fully visible row (NO_POSITION, as for an empty list, becomes 0), plus the
	 * playlist's player-state name and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{

			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstPosition == RecyclerView.NO_POSITION)
			{
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt(STATE_INDEX, firstPosition);
					if (playlist != null)
					{
						ed.putString(STATE_PLAYER_STATE, playlist.playerState.name());
						ed.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Gives the playlist to the manager through its static slot, then asks it to write the JSON
	 * file; completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.syriVan.Audio474379.PlaylistManager.action.SAVE", null,
				this, Audio474379_PlaylistManager.class);
		intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", "Audio474379_playlist.json");
		Audio474379_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Without a menu item yet, the animation starts once the options menu is created.
	private void startRefreshAnimation()
	{
		boolean deferred = true;
		if (refreshMenuItem != null)
		{
			deferred = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = deferred;
	}

	/**
	 * Collapses the refresh action view if it exists and drops any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Background pass that brings each playlist item's cache entry in line with the files on disk,
	 * the network and the player. doInBackground reads owner's fields from the worker thread and
	 * returns whether any entry changed, and onPostExecute then redraws the rows. It changes
	 * nothing until both the playlist and the cache service exist.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean>
	{
		/**
		 * Set by startCacheSync before execute.
		 */
		Audio474379 owner;

		protected @Override Boolean doInBackground(Object[] params)
		{
			boolean changed = false;
			boolean online;
			boolean downloadAllowed;
			if (owner.playlist != null &&
					owner.audioCacheService != null)
			{
				// online means a connected network. Persistent items stay marked downloaded only while
				// online and while their cached file still exists.
				online = DeviceState.isNetworkAvailable();
				downloadAllowed = DeviceState.isDownloadAllowed();

				// With a player bound, the pass also mirrors playback into the cache states;
				// without one, only the downloaded flag is reconciled.
				if (owner.audioService != null)
				{
					boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another list, an empty item is used as the current
					// track, so no row matches.
					AudioItem currentItem = playingPlaylist ?
							owner.audioService.getCurrentItem() :
							AudioItem.empty();
					int maxCount = owner.playlist.size();
					for (int listIndex = 0; listIndex < maxCount; listIndex++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = owner.playlist.getItem(listIndex);
						if (item != null)
						{
							String itemUrl = item.url;

							boolean matchesPlaying = item.isSameTrack(currentItem);

							if (owner.audioCacheService.hasItem(itemUrl))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
								// A downloaded entry loses the flag when the device is offline or
								// its file is gone.
								if (cacheItem.downloaded)
								{
									if (!(online && owner.isCachedFileStored(cacheItem.fileName)))
									{
										owner.audioCacheService.setItemDownloaded(itemUrl, false);

										changed = true;
									}
								}
								else
								{
									// An item in DOWNLOADED not marked downloaded is marked when its
									// file exists and a network is up. Otherwise it goes back to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (online && owner.isCachedFileStored(cacheItem.fileName))
										{
											owner.audioCacheService.setItemDownloaded(itemUrl, true);
										}
										else
										{
											owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items start downloading when downloads are allowed and
								// the item is downloadable and not live.
								if (downloadAllowed &&
										cacheState == CacheItem.CacheState.QUEUED)
								{

									if (item.isDownloadable() && !item.source.isLive())
									{
										owner.audioCacheService.downloadItem(item.url);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
										!(playingPlaylist && matchesPlaying))
								{
									// A row still marked PLAYING or STREAMING that is no longer
									// the played track becomes STOPPED. Example: row 1 is PLAYING
									// but the service has moved to row 2, so row 1 is set to
									// STOPPED.
									owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}

							}

							// The played row gets STREAMING or PLAYING while playing and PAUSED
							// while paused, and this counts as a change on every pass.
							if (playingPlaylist && matchesPlaying)
							{

								if (owner.audioService.isPlaying())
								{
									CacheItem.CacheState state = owner.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
									owner.audioCacheService.setItemStatus(itemUrl, state);
									changed = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}

							}

						}
					}
				}
				else
				{
					// Without a player, the same downloaded-flag rules as above apply, with no
					// playback states.
					int maxCount = owner.playlist.size();
					for (int listIndex = 0; listIndex < maxCount; listIndex++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = owner.playlist.getItem(listIndex);
						if (item != null)
						{
							String itemUrl = item.url;
							if (owner.audioCacheService.hasItem(itemUrl))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
								if (cacheItem.downloaded)
								{
									if (!(online && owner.isCachedFileStored(cacheItem.fileName)))
									{
										owner.audioCacheService.setItemDownloaded(itemUrl, false);
										changed = true;
									}
								}
								else
								{

									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (online && owner.isCachedFileStored(cacheItem.fileName))
										{
											owner.audioCacheService.setItemDownloaded(itemUrl, true);
										}
										else
										{
											owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

							}

						}
					}

				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return changed;
		}

		/**
		 * Redraws only when something changed and the task was not cancelled; a cancelled task
		 * leaves the list as it was.
		 */
		protected @Override void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		protected @Override void onCancelled()
		{

		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded list replaces the activity's
	 * playlist, a missing saved copy triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.syriVan.Audio474379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{

				Playlist loadedPlaylist;

				// Decided before the swap: the new list goes into the service only if the service
				// had none or held the list being replaced.
				boolean updatePlaylist = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
					{
						updatePlaylist = true;
					}
				}
				// The modes come from preferences and override the ones stored with the loaded
				// list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				loadedPlaylist = Audio474379_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is saved straight back with the current modes.
					savePlaylist();

					if (updatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Paused)
						{
							startBlink();
						}
					}
				}
			}
			else if ("com.syriVan.Audio474379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{

				// With no usable saved copy, the resource arrays are expanded instead.
				expandPlaylist();
			}
			else if ("com.syriVan.Audio474379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{

				// Takes the same steps as PLAYLIST_LOADED, except that the list is not saved here,
				// since expandPlaylist asked the manager to save after expanding, and the spinner
				// is stopped even when no playlist came back.
				boolean updatePlaylist = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
					{
						updatePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio474379_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.syriVan.Audio474379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.syriVan.Audio474379.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.syriVan.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus name. Only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
		@Override public void onReceive(Context context, Intent intent)
		{
			// A changed cache entry is redrawn in its row. The sync is not started from here,
			// because the states it sets come back as this broadcast.
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.syriVan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.syriVan.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Keeps the transport bar in step with the player; every broadcast is ignored while the
	 * service holds another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.syriVan.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.syriVan.extra.STATE");
				intent.getIntExtra("com.syriVan.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlayerState name; valueOf throws otherwise.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state)
				{
					// Preparing already shows the pause button and the new title, with progress
					// reset to 0.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Playing redraws the whole bar, which also starts the progress ticker.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					// Stopped clears a real title to empty and leaves the no_track text alone.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;

				}

				// The rows are redrawn after each state change so the current row shows its state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				// The sync mirrors the new player state into the cache, and so into the row.
				startCacheSync();
			}
			else if ("com.syriVan.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra reads as position 0.
					int seekPosition = intent.getIntExtra("com.syriVan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.syriVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows the no_track text. While stopped with a real title showing,
				// incoming text clears the title instead. Example: stopped with "Song" shown and
				// "Next" arriving, the title becomes empty.
				String nowPlayingText = intent.getStringExtra("com.syriVan.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.syriVan.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.syriVan.broadcast.ERROR".equals(action))
			{
				// Errors take over the title slot and statusText, so they survive recreation until
				// replaced.
				final String message = intent.getStringExtra("com.syriVan.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}

			}

		}
	}

	/**
	 * Keys in the activity's private preferences, written by saveListPosition.
	 */
	private static final String STATE_INDEX = "listIndex";
	private static final String STATE_CURRENT_TRACK = "currentTrack";
	private static final String STATE_PLAYER_STATE = "playerState";

	/**
	 * Context-menu groups added in onCreateTrackMenu and handled in onContextItemSelected.
	 */
	public static final int GROUP_NOTIFICATION_SOUND = 2;
	public static final int GROUP_ALARM_SOUND = 3;
	public static final int GROUP_SHARE = 4;

	/**
	 * Name of the shared preferences file for the shuffle and repeat modes.
	 */
	public static final String PREFS = "com.syriVan.AudioActivity";

}

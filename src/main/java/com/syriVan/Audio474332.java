/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, mirrors the state of a
 * bound AudioService in a control bar, and turns play, pause, seek, shuffle, repeat, download,
 * share and ringtone requests into service intents or direct service calls. The playlist is either
 * built from resource arrays or loaded and expanded by Audio474332_PlaylistManager. The manager
 * takes and returns playlists through its static last-playlist slot and announces results with
 * local broadcasts. onStart binds the player and cache services and registers four receivers, and
 * onStop saves, unbinds and unregisters them; most UI updates in between are driven by those
 * broadcasts. Shuffle and repeat modes persist in shared preferences, and a background
 * PlaylistCacheTask reconciles each row's cache state with the cache service.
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

/**
 * Audio list activity.
 */
public class Audio474332 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.TrackMenuListener
{

    /*==============================================================================================
    Broadcast receivers
    ==============================================================================================*/

    /**
     * Broadcast receiver for audio service events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives notifications from the audio service.
         *
         * @param context The {@link Context} the receiver is running in.
         * @param intent The {@link Intent} describing the notification.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each broadcast is dropped unless the bound service is playing this activity's
            // playlist, so state from another playlist never reaches these controls; TRACK_CHANGED
            // passes that check but changes nothing.
            String action = intent.getAction();

            // See if the update applies to the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.syriVan.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state parameters
                String stateEnum = intent.getStringExtra("com.syriVan.extra.STATE");
                intent.getIntExtra("com.syriVan.extra.PLAYER_TYPE", 0);

                // Determine the state and update the pause button
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateEnum);
                // Stopped resets the bar and time and shows the play button, and blanks the title
                // unless it already reads the no-track text. Preparing shows the service's title
                // ahead of playback. Playing rebuilds the whole player UI, which also restarts the
                // once-a-second progress updates. Paused starts the time blinker, while
                // resetTimeBlink in the other states leaves the time visible.
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            // seekBar is nulled in onStop, so it may have to be looked up again
                            // here before it can be reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        isUiUpdateEnabled();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }
            else if ("com.syriVan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra falls back to 0 when absent, which moves the bar to the
                    // start and shows the time formatted from position 0.
                    int position = intent.getIntExtra("com.syriVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    isPositionLogEnabled();
                }
            }
            else if ("com.syriVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String newStatus = intent.getStringExtra("com.syriVan.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. Otherwise, while the service
                // is stopped and the title shows something other than the no-track string, the
                // title is blanked instead of taking the new text, matching what the Stopped state
                // leaves behind.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                }
                else {
                    if (playerService != null) {
                        if (playerService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            newStatus = "";
                        }
                    }
                }
                setTrackTitle(newStatus);
            }
            else if ("com.syriVan.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.syriVan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syriVan.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it is; a present one replaces the title
                // and becomes statusText, so it is also written into the saved instance state.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Broadcast receiver for audio cache service events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives notifications from the audio cache service.
         *
         * @param context The {@link Context} the receiver is running in.
         * @param intent The {@link Intent} describing the notification.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
            // A changed cache entry is redrawn in its row. The sync is not run again from here,
            // because the states it sets come back as this broadcast.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Broadcast receiver for playlist manager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives notifications from the playlist manager service.
         *
         * @param context The {@link Context} the receiver is running in.
         * @param intent The {@link Intent} describing the notification.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's last playlist, keep
            // the current shuffle and repeat modes on it and push it to the player. Only the load
            // path saves the playlist again; expansion requests from startPlaylistExpand carry
            // SAVE_AFTER_EXPANDING.
            if ("com.syriVan.Audio474332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingCurrentPlaylist = true;
                // Evaluated before playlist is replaced, and parsed as a || (b && c): the player
                // counts as playing this playlist when the service is bound and either holds no
                // playlist or holds one that isSamePlaylist matches. A null service always gives
                // false, so playerService is non-null wherever this flag is true below.
                if (playerService == null ||
                    playerService.getPlaylist() != null &&
                    !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    playingCurrentPlaylist = false;
                }
                // Modes are read before the swap because getRepeatMode and getShuffleMode can fall
                // back to the playlist field; copying them onto the new playlist keeps the user's
                // choices across a reload.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio474332_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after the field is assigned, so inside processNewPlaylist the
                    // argument and the playlist field are the same object.
                    processNewPlaylist(playlist);

                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();
                    if (playingCurrentPlaylist) {
                        playerService.setPlaylist(playlist);
                        // playlistIndex is set to 0 every time this activity hands a playlist to
                        // the service.
                        playerService.playlistIndex = 0;
                    }
                    isUiUpdateEnabled();
                    updatePlayerUi();
                    isPositionLogEnabled();

                    // Start blinking
                    if (playerService != null &&
                        isPlayingCurrentPlaylist() &&
                        playerService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                    isCacheEnabled();
                }
            }
            else if ("com.syriVan.Audio474332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is expanded from the resource arrays
                // instead; the result arrives later as PLAYLIST_EXPANDED.
                startPlaylistExpand();
            }
            else if ("com.syriVan.Audio474332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = true;
                if (playerService == null ||
                    playerService.getPlaylist() != null &&
                    !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    playingCurrentPlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio474332_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    processNewPlaylist(playlist);

                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.playlistIndex = 0;
                    }
                    isCacheEnabled();
                }
                // Runs whether or not the manager had a playlist to give, so the refresh progress
                // ends after every expansion broadcast.
                hideRefreshItem();
            }
            else if ("com.syriVan.Audio474332.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.syriVan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, by ending
                    // the refresh progress; other error statuses are ignored here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Broadcast receiver for set ringtone service events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Receives notifications from the set ringtone service.
         *
         * @param context The {@link Context} the receiver is running in.
         * @param intent The {@link Intent} describing the notification.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both ringtone outcomes are received but change nothing on this screen; the checks
            // and their toasts happen before the service starts, in setRingtoneFrom.
            if ("com.syriVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.syriVan.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }


    /*==============================================================================================
    Fields
    ==============================================================================================*/

    //
    // View
    //

    /** Identifier passed to {@link NameFormatter} when building the share text. */
    int brandId = -1;
    /** Our scrollable view */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the scroll position by adapter position.
     */
    protected LinearLayoutManager layoutManager;
    /** Reference to the UI parts of the view */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The options menu's refresh item while needRefresh holds; null before the menu exists or
     * after the item was removed.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;
    /**
     * Alpha DF over white until applyThemeColors derives a theme color; primaryColor tints the
     * main controls and secondaryColor the shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Last toolbar color other than -1 from onToolbarSwatchReady, painted behind the music
     * controls.
     */
    private int swatchColor;
    /**
     * Content view of the track info dialog, set in onCreateDialog and read when filling the panel
     * or saving its scroll offset.
     */
    private View infoView;

    //
    // Behavior control
    //

    /** True if the playlist is expandable */
    private boolean playlistExpandable;
    /**
     * True when the options menu keeps its refresh item; saved and restored with the instance
     * state.
     */
    private boolean needRefresh;
    /**
     * Set when refresh progress was requested before the menu item existed; onCreateOptionsMenu
     * replays it. Saved with the instance state.
     */
    private boolean refreshProgressPending;
    /**
     * The track number to automatically play after the service binds or new playlist loaded;
     * -1 to not auto-play a track.
     */
    private int autoPlayTrack = -1;
    /**
     * Checked after autoPlayTrack: when no track number is pending and this is true, track 0 is
     * played once both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    //
    // Media playback service
    //

    /** The current playlist */
    private Playlist playlist;
    /** The text shown as the current track title */
    private String statusText;
    /**
     * Follows the cache service connection: set on connect, cleared on disconnect.
     */
    private boolean cacheBound;
    /** Audio player service receiver */
    private AudioServiceReceiver audioServiceReceiver;
    /** Audio cache service receiver */
    private AudioCacheServiceReceiver cacheReceiver;
    /** Playlist manager receiver */
    private PlaylistManagerReceiver playlistReceiver;
    /** Broadcast manager for local broadcasts */
    private LocalBroadcastManager broadcastManager;
    /**
     * Receiver for ringtone service results, registered in onStart and dropped in onStop like the
     * other three.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Our cache instance */
    private CacheApi cacheApi;
    /**
     * The running cache sync, if any; replaced by startCacheSync and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /** True if the UI thinks we're connected to the service */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared only by onStop, so onStart does not issue a second
     * bind while one is outstanding or established.
     */
    private boolean serviceBinding = false;
    /**
     * Each flag gates one context menu entry in onCreateTrackMenu and the matching handler in
     * onContextItemSelected.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    /** True to show the "share" menu option */
    private boolean showShareAction = true;

    /** Player mode */
    private PlayerType playerType = PlayerType.STREAM;

	/** The request code when requesting permissions */
	private int pendingRequestCode = -1;
	/** The track index when requesting permissions */
	private int pendingTrackIndex = -1;

	/** True if the current time should be shown when blinking */
	private boolean timeBlinkOn = false;
	/** Handles blinking the current time */
    private BlinkTask blinkTimer = new BlinkTask(
        new Runnable() {
            @Override
            public void run()
            {
                // Each call flips visibility and the flag together, so successive calls alternate
                // between hidden and shown; nothing happens before the time view has been looked
                // up.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        }
    );

    /** Checks whether the parent activity can be reached */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Handler for posting UI tasks */
    private final Handler uiHandler = new Handler();

    //
    // Flags
    //

    boolean showingTrackInfo;
    private static boolean firstRun = true;

    //
    // Info task
    //

    AudioItem pendingItem;
    /**
     * The AsyncTask fetching info for pendingItem; cancelled from the progress dialog or in
     * onDestroy.
     */
    InfoTask infoTask;

    /**
     * The info fields hold what dialog 2 displays: showTrackInfo fills them and onPrepareDialog
     * copies them into the views. They are saved and restored with the instance state so the
     * panel's content survives recreation.
     */
    String infoTitle;
    String infoShoutcast;

    String infoArtist;
    String infoAlbum;
    String infoYear;

    String infoDescription;

    /**
     * Vertical scroll of the info panel, captured in onSaveInstanceState and reapplied after the
     * panel lays out.
     */
    int infoScrollY;

    /**
     * Compared with a live stream's URL in differsFromLastFailedStream to decide whether to fetch
     * its info again; kept across recreation.
     */
    volatile String lastFailedStreamUrl;

	/** Display rotation */
	private int rotation = -1;

    //
    // Services
    //

    /** Handle to the playback service, if available */
    private AudioService playerService;
    /** Connects the activity to the playback service */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        /**
         * Called to connect the activity to the playback service.
         *
         * @param name The registered name of the service we've connected to.
         * @param binder The binder instance used to communicate with the service.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Both services here bind through ServiceBinder and hand themselves over through its
            // reference field.
            ServiceBinder realBinder = (ServiceBinder) binder;
            // The code below checks playerService for null before use.
            playerService = (AudioService) realBinder.reference.get();
            serviceBound = true;

            // The UI is rebuilt from the service's current state before any playlist is pushed to
            // it.
            updatePlayerUi();
            isPositionLogEnabled();

            // Restart the blinker if needed
            if (playerService != null &&
				isPlayingCurrentPlaylist() &&
				playerService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service has no playlist, set the current playlist now; otherwise
            // check if the playing playlist changed
            if (playlist != null && playerService != null) {
                // Three cases: an empty service gets this playlist; a service already holding the
                // same playlist has its instance adopted here, so the list and the player use one
                // object; a service playing another playlist is left alone.
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.playlistIndex = 0;
                    playerService.setRequeue(isCacheEnabled());
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // New version of current playlist; save the reference
                    playlist = servicePlaylist;
                    playerService.playlistIndex = 0;
                    playerService.setRequeue(isCacheEnabled());

                    isCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCacheEnabled();

                // Check for auto-play request
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Initialize playlist modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Called when the playback service disconnects.
         *
         * @param name The registered name of the service we've connected to.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        /**
         * Called to connect the activity to the cache service.
         *
         * @param name The registered name of the service we've connected to.
         * @param binder The binder instance used to communicate with the service.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder realBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) realBinder.reference.get();
            cacheBound = true;

            // The cache file is selected and the other file passed to mergeAndDeleteCache before
            // startCacheSync runs, so the first sync reads the cache as set up here.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio474332_cache.dat");
            startCacheSync();

            isCacheEnabled();
        }

        /**
         * Called when the cache service disconnects.
         *
         * @param name The registered name of the service we've connected to.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
            isCacheEnabled();
        }
    };

    /**
     * Bound cache service; null until cacheConnection connects. Callers fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;

    /*==============================================================================================
    Overrides
    ==============================================================================================*/

    /**
     * Initialize the activity.
     *
     * @param savedInstanceState The previous state info, if available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the broadcast manager must exist before onStart registers receivers,
        // the controls stub is inflated before its buttons are looked up, and the RecyclerView and
        // layout manager exist before refreshPlaylistList shows any playlist.
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio474332_activity_title);

        // Inflate the music controls
        ViewStub mediaInfoViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (mediaInfoViewStub != null) {
            mediaInfoViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id set in its own layout instead of
            // replacing it with another.
            mediaInfoViewStub.setInflatedId(ViewStub.NO_ID);
            View mediaInfoView = mediaInfoViewStub.inflate();
            if (mediaInfoView == null) {
                mediaInfoViewStub.setVisibility(View.GONE);
            }
        }

        // Get button controls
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

        ImageButton previous = (ImageButton) findViewById(R.id.prev);
        if (previous != null) {
            if (previous != null) {
                previous.setOnClickListener(this);
            }
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

		// Create our list view via the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
		// content updates do not relayout the view itself.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// brandId starts at -1, so the default from NameFormatter is taken once per instance.
		if (brandId == -1) {
            brandId = NameFormatter.getDefaultBrandId(this);
        }

        // Check state
        boolean infoPending;
        if (savedInstanceState != null) {

            // Check restored info panel state
            infoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoPending;
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                infoPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Check restored playback status
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Check restored state
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            infoPending = false;
        }

        // Check startup options
        Intent intent = getIntent();
        if (intent != null) {

            // See if there's a track to play
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Check cached playlist
        if (!Audio474332_PlaylistManager.isLoading(this)) {

            // No cached playlist available; see if we have a default
            playlistExpandable = Playlist.isExpandable(this,
                                              R.array.Audio474332_track_types,
                                              R.array.Audio474332_track_files);
            // Load if available
            if (playlistExpandable) {
                // With no cached playlist, an expandable one is loaded by the manager with a
                // one-day limit. The refresh action is offered for it.
                needRefresh = true;
                long age = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || infoPending) {
                    age = 0;
                }
                startPlaylistLoad(age);
            }
            else {

                // Create the playlist from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same storage key and playlist id as startPlaylistExpand, so both ways of
                // building this playlist carry the same identity settings.
                builder.storageKey = "Audio474332/playlist_2";
                builder = builder.withResources(this,
                                 R.array.Audio474332_track_files,
                                 R.array.Audio474332_track_titles,
                                 R.array.Audio474332_track_descriptions,
                                 R.array.Audio474332_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();

                // Set up the playlist
                playlist = builder.build();
                // Installs or updates the adapter, starts a cache sync, restores the scroll
                // position and runs any pending auto-play.
                refreshPlaylistList();
            }
        }
        else {

            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, expandability and the refresh item
                // are worked out from the resources; on recreation the restored flags stand.
                playlistExpandable = Playlist.isExpandable(this,
                                                  R.array.Audio474332_track_types,
                                                  R.array.Audio474332_track_files);
                needRefresh = playlistExpandable;
            }

            // When the menu is not created yet, this only sets refreshProgressPending for
            // onCreateOptionsMenu to pick up.
            if (Audio474332_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Set control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

		// Initialize colors based on theme
		applyThemeColors(-1);
	}

    /**
	 * Save the info panel state.
	 *
     * @param outState Bundle in which to place the saved state.
     */
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys here must match the ones onCreate reads back. GettingTrackInfo is written only
        // while a fetch is pending, and the scroll offset only while the panel is showing;
        // otherwise onCreate reads the default 0.
        super.onSaveInstanceState(outState);

		// Save the info panel state
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

		// Save state
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save playback status
		outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Get state that isn't reloadable on restart.
     * @return The state object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks this instance as kept for a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Passes the back press to the default handler.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Save the list state when leaving the foreground.
     */
    @Override
    public void onPause()
    {
        // The scroll position is saved on every pause so restoreListState can put the list back
        // after recreation or a playlist refresh.
        super.onPause();

        // Save list state
        saveListState();

        retainingInstance = false;
    }

	/**
     * Connect to the playback service and register the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is re-read on each start, so a preference changed elsewhere applies when
        // the screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Connect to services
        if (!serviceBound && !serviceBinding) {

            // Connect to playback service
            serviceBinding = true;
            // The player is bound with a START action intent and BIND_AUTO_CREATE, which creates
            // the service if it is not running. The cache service is bound in the same step, so
            // both bindings are made here and released together in onStop.
            Intent intent = new Intent("com.syriVan.audio.action.START",
                                       null,
                                       Audio474332.this,
                                       AudioService.class);
            intent.putExtra("com.syriVan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        }

        // Register the broadcast receiver
        if (audioServiceReceiver == null) {
            // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through
            // the same manager inside this app reach them. Each receiver field is null while
            // unregistered, which keeps onStart from registering twice.
            IntentFilter filter = new IntentFilter("com.syriVan.broadcast.STATE_CHANGED");
            filter.addAction("com.syriVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syriVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.syriVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.syriVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the broadcast receiver
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syriVan.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Register the broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syriVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syriVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syriVan.Audio474332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syriVan.Audio474332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syriVan.Audio474332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syriVan.Audio474332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syriVan.Audio474332.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the player controls
        updatePlayerUi();
    }

    /**
     * Release resources held while not in the foreground.
     */
    @Override
    public void onStop()
    {
        // Teardown mirrors onStart: save an expandable playlist, stop the cache sync, unbind both
        // services, unregister all four receivers and drop cached views so they are looked up
        // again.
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is saving or expanding it.
        if (playlistExpandable &&
            !Audio474332_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache status task
        if (cacheTask != null) {
            // cancel(true) may interrupt the background pass, and a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so no redraw follows.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect services
        if (serviceBound || serviceBinding) {
            // Both services are unbound together, matching the paired binds in onStart; resetting
            // both flags lets the next onStart bind again.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear UI elements that refresh with the playlist
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

	/**
     * Cancel the info task and clean up.
     */
    @Override
    public void onDestroy()
    {
        // Kill the info task
        if (infoTask != null) {
            // Stops the info fetch tied to this instance; pendingItem is cleared with it.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Clean up
        playerService = null;

        super.onDestroy();
    }

	/**
	 * Reload or re-expand an expandable playlist when the activity restarts.
	 */
	@Override
	protected void onRestart()
	{
        super.onRestart();

        // Only expandable playlists refresh here. EXPANDED re-expands from the resources, SAVED
        // reloads with the one-day limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio474332_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long age = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(age);
            }
        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; cancelling the confirmation dialog in
                // between clears them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 are the ones checkStoragePermissionAndSet passed to requestPermissions,
        // mapping to ringtone, notification and alarm. A denial or an empty result sets nothing,
        // and the pending request is cleared in every case, unknown codes included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFrom(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFrom(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFrom(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Ads are loaded into the same container as in onCreate when the base class signals a
        // delayed load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return the parent activity names for hierarchical navigation.
     *
     * @return The fully qualified class names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return true if this is a detail activity.
     * @return True or false.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Return true if the parent activity can be reached.
     * @return True if the parent is reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // toolbarColor -1 means no swatch and leaves the controls' background as it is. textColor
        // is passed on, where -1 again means derive from the theme.
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }


    /**
     * Set the content view.
     */
	@Override
	protected void setContentView()
	{
        super.setContentView(R.layout.audio_main);
	}

	/**
	 * Set control colors based on the main theme color.
     */
	private void applyThemeColors(int textColor)
	{
        // Set colors based on theme if available
        if (textColor == -1) {
            // -1 means derive from the toolbar theme: its primary color's contrast color becomes
            // primaryColor. Without the theme attribute, primaryColor keeps its previous value,
            // initially 0xDFFFFFFF. -1 has the same bits as opaque white 0xFFFFFFFF, so a white
            // textColor is treated as a request to derive.
            int toolbarThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                textColor = ThemeUtils.resolveTheme(this, toolbarThemeRes);
                textColor = ThemeUtils.getDefaultThemeColor(textColor);
                primaryColor = textColor;
            }
        }
        else{
            primaryColor = textColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the toolbar theme's color
        // for it when that theme exists. The shuffle and repeat indicators use it, every other
        // control below uses primaryColor.
        secondaryColor = primaryColor;
        int toolbarThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            int toolbarTheme = ThemeUtils.resolveTheme(this, toolbarThemeRes);
            secondaryColor = ThemeUtils.getColorForTheme(toolbarTheme, primaryColor);
        }


        // Set the button colors
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
	}


	/**
     * Inflates the options menu and configures the share and refresh items.
     *
     * @param menu Menu in which to place the menu items.
     *
     * @return Boolean indicating success or failure.
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();

		// Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Disable share if selected in options
        if (showShareAction) {
            // Share is forced into the action bar with its icon set here.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Replace the refresh icon with a progress indicator
        if (needRefresh) {
            // The refresh item is kept only when needRefresh is set; a progress request made
            // before the menu existed is replayed now that the item can be found.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshItem();
            }
        }
        else {
            // Null here makes showRefreshItem record refreshProgressPending instead.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Check the current shuffle and repeat modes in the menu.
     *
     * @param menu Menu in which to place the menu items.
     *
     * @return False to block the menu from being displayed.
     */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// *** Shuffle menu items ***
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {

				// Update the checked items
				int selectedId = 0;
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                }
				else {
                    selectedId = R.id.shuffle_mode_on;
                }
				MenuItem item = modeMenu.findItem(selectedId);
				if (item != null) {
                    item.setChecked(true);
                }
			}
		}

		// *** Repeat menu items ***
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {

				// Update the checked items
				int selectedId = 0;
                Playlist.RepeatMode currentMode = getRepeatMode();
				// An unlisted repeat mode checks the off item, the same as OFF.
				switch (currentMode) {
					case OFF:
						selectedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
					default:
						selectedId = R.id.repeat_mode_off;
				}
				MenuItem item = modeMenu.findItem(selectedId);
				if (item != null) {
                    item.setChecked(true);
                }
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Attach the context menu options.
     *
     * @param menu The menu to append the options to
     * @param trackIndex The index of the selected track
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        // Every entry uses its group id as the action and the track index as its item id, and
        // onContextItemSelected decodes both. With no playlist or an invalid index, nothing is
        // added to the menu.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, // Info
                     trackIndex,
                     Menu.NONE,
                     R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony as well as its flag; notification, alarm and share
        // need only their flags.
        if (contextRingtoneEnabled && hasTelephony()) {
            menu.add(1, // Ringtone
                     trackIndex,
                     Menu.NONE,
                     R.string.audio_context_menu_ringtone);
        }
        if (contextNotificationEnabled) {
            menu.add(2, // Notification
                     trackIndex,
                     Menu.NONE,
                     R.string.audio_context_menu_notification_sound);
        }
        if (contextAlarmEnabled) {
            menu.add(3, // Alarm
                     trackIndex,
                     Menu.NONE,
                     R.string.audio_context_menu_alarm_sound);
        }

        if (contextShareEnabled) {
            menu.add(4, // Share
                     trackIndex,
                     Menu.NONE,
                     R.string.audio_context_menu_share);
        }
    }

    /**
     * Sets a ringtone once WRITE_EXTERNAL_STORAGE is held, asking for it first when needed.
     * requestCode is the context-menu group 1 (ringtone), 2 (notification) or 3 (alarm), which
     * is also the permission request code. It is mapped to a RingtoneManager type only after
     * permission is confirmed.
     */
    private void checkStoragePermissionAndSet(int requestCode, int trackIndex)
    {
        // Cache the request and track to play
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if the permission was denied and if a rationale is required
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the user confirms the reason first: OK requests the
            // permission with pendingRequestCode as the request code, while Cancel, any other
            // button or dismissing the dialog drop the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Display the confirmation dialog
                String question = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    question,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio474332.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Clear the request
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Clear the request
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
            // Returns while the permission request is open; onRequestPermissionsResult finishes
            // the job with the pending track index.
            return;
        }

        // Permission granted, start the service
        switch (requestCode) {
            // Map the request code to a RingtoneManager type.
            case 1:
                setRingtoneFrom(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2:
                setRingtoneFrom(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3:
                setRingtoneFrom(trackIndex, RingtoneManager.TYPE_ALARM); break;
            default:
                break;
        }

        // Clear the request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to grant the WRITE_SETTINGS permission; on return from the settings screen
     * {@link #checkStoragePermissionAndSet(int, int)} is called.
     *
     * @param requestCode The context-menu group of the selected ringtone type
     * @param trackIndex The selected track index
     */
    private void checkSettingsPermissionAndSet(int requestCode, int trackIndex)
    {
        // Cache the request and track to play
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Display the confirmation dialog
        String question = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            question,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS opens the system screen for the package
                            // named in the package: URI; request code 50 brings control back to
                            // onActivityResult.
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.syriVan"));
                            startActivityForResult(permissionIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Clear the request
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Clear the request
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Create the track info and progress dialogs.
     *
     * @param id Dialog ID.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
        Dialog dialog = null;

		// Dialog 2 is the track info panel and dialog 3 the progress shown while info is fetched;
		// onPrepareDialog fills or starts them each time they are shown. Other ids go to the base
		// class.
		switch(id) {
			case 2: {
                // infoView is replaced each time dialog 2 is created, so it always points at the
                // views of the current panel.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not bring the panel back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
			}
			case 3: {
                // Display a wait indicator
                ProgressDialog messageProgress = new ProgressDialog(this);
                dialog = messageProgress;
                messageProgress.setMessage(getString(R.string.getting_track_info));
                messageProgress.setIndeterminate(true);
                messageProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) creates a fresh one and onPrepareDialog starts
                        // a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio474332.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
			default: {
                dialog = super.onCreateDialog(id);
                break;
            }
		}
		return dialog;
	}

    /**
     * Prepare the dialog fields, or start fetching the track info.
     *
     * @param id Dialog ID.
     * @param dialog The Dialog instance.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
        super.onPrepareDialog(id, dialog);
        // Dialog 2 copies the info fields into the panel. Each field's heading, divider and text
        // are shown only when the field is non-empty, and a missing title shows the no-title
        // string.
        if (id == 2) {
            // The panel is filled only while showingTrackInfo is set and infoView exists;
            // otherwise the views keep what they showed last.
            if (!showingTrackInfo || infoView == null) {
                return;
            }

            // Title heading
            TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String infoTitleToUse = (infoTitle != null && infoTitle.length() > 0 ?
                                      infoTitle : getString(R.string.track_has_no_title));
                titleText.setText(infoTitleToUse);
            }

            // Artist text
            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(infoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            // Album text
            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(infoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            // Year text
            View yearHeading = infoView.findViewById(R.id.year_heading);
            View yearLine = infoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(infoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            // Shoutcast text
            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(infoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            // Description text
            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            View descriptionLine = infoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(infoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out; before
                        // layout the scroll view has no content height to scroll into.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. With no item there is nothing to fetch,
            // and the dialog's removal is posted to run after this call rather than inside it.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (uiHandler != null) {
                    uiHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                Audio474332.this.removeDialog(3);
                            }
                        }
                    );
                }
                return;
            }

            // Check for streaming track
            if (item.source.isLive()) {
                // A live stream is fetched again only when its URL differs from
                // lastFailedStreamUrl. Otherwise the panel opens with StreamStats.empty(), which
                // showTrackInfo treats as having no stats.
                if (differsFromLastFailedStream(item.url)) {
                    // pendingItem stays set while the task runs, so a save during the fetch
                    // records it; showTrackInfo clears it when the result arrives.
                    pendingItem = item;
                    final StreamInfoListener listener = new StreamInfoListener() {
                        @Override
                        public void onStreamInfo(StreamStats stats)
                        {
                            // A stream whose stats fail is not fetched again.
                            if (stats == null)
                                lastFailedStreamUrl = item.url;
                            showTrackInfo(item, stats);
                        }
                    };
                    // Kept in infoTask so the progress dialog's cancel and onDestroy can stop it.
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{item.url});
                }
                else {
                    showTrackInfo(item, StreamStats.empty());
                }
            }
            else {
                pendingItem = item;
                // Non-stream tracks report through the track info callback, fed either from an
                // asset file descriptor or from the track URL.
                final Audio474332_TrackInfoCallback listener = new Audio474332_TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        // Assets live under the playlist's folder when one is set: folder music
                        // and url a.mp3 open music/a.mp3, and a null or empty folder opens the url
                        // as given.
                        String path = item.url;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e) {
                        // On failure the fetch is abandoned and the info panel shows the track's
                        // title and description.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(
                                new Audio474332_AssetOpenFailureRunnable(this, item)
                            );
                        }
                    }
                }
                else {
                    FileInfoTask fileTask = new FileInfoTask(listener);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.url});
                }
            }
        }
    }

	/**
     * Occurs when a track in the list is clicked.
     *
     * @param position The index of the list item that was clicked.
     */
    @Override
    public final void onTrackClick(int position)
	{
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Play the track selected
        playTrackAt(position);

        getEventAction();
        getActivityTitleForAnalytics();
	}

    /**
     *  Return the event action to send to analytics
     */
    private static String getEventAction() {
        // "Audio".toLowerCase() gives audio, so this returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

	/**
     * Handles a selected options menu item.
     *
     * @param item Description of the selected item.
     *
     * @return Boolean indicating success or failure;
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled = false;

        switch (item.getItemId()) {
			case R.id.stop:
				// Stop is sent to the service as a startService intent carrying the service's own
				// stop action and class, not as a direct call.
				if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(),
                                               null,
                                               Audio474332.this,
                                               playerService.getClass());
                    startService(intent);
                }
				handled = true;
				break;
			case R.id.share:
			{

				// Determine the current song or podcast
				String status = "";
				// Share text comes from the service's current track when it has one: its title
				// unless empty or the no-track text, then the URL for remote items. Without a
				// service track it uses this playlist's current item, and with neither, a
				// listening-to line with the default brand name.
				if (playerService != null && playerService.hasTrack()) {

					// Get the track title
					String title = playerService.getTrackTitle();
					if (title != null && title.length() > 0 &&
					    !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }

					// Append the track URL
					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (status.length() > 0) {
                            status += " ";
                        }
						status += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = getNowPlayingText(playlist.getCurrentItem());
                }

				if (status.length() == 0) {
                    status = getString(R.string.listening_to, NameFormatter.getDefaultName(this, brandId));
                }

				// Create the intent
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, status);

				// Send the intent
				startActivity(intent);
				
				handled = true;
				break;

			}
			case R.id.goto_current_track:
				// This entry only tells the user there is no current track; it does not scroll the
				// list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistList can restore it once
                // the expanded playlist replaces the list.
                saveListState();
                startPlaylistExpand();

                getEventAction();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items leave handled false, so after the mode changes the item is still
                // passed to the base class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
                // Repeat items are handled only with a playlist present; without one they reach
                // the base class unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
		}

        // Call the default implementation.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

		return true;
	}

    /*==============================================================================================
    Controls
    ==============================================================================================*/

    /**
     * Occurs when a control is clicked.
     *
     * @param view View clicked.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    // Play hands this playlist to the service and asks it to play the list's
                    // current index, or index 0 when there is no playlist.
                    playerService.setPlaylist(playlist);
                    playerService.playlistIndex = 0;

                    Intent intent = new Intent(
                                            playerService.getPlayAction(),
                                            null,
                                            Audio474332.this,
                                            playerService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.syriVan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.syriVan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
				if (playerService != null) {
                    Intent intent = new Intent(
                                            playerService.getPauseAction(),
                                            null,
                                            Audio474332.this,
                                            playerService.getClass());
                    startService(intent);
                }
			}
            else if (id == R.id.stop) {
				if (playerService != null) {
                    Intent intent = new Intent(
                                            playerService.getStopAction(),
                                            null,
                                            Audio474332.this,
                                            playerService.getClass());
                    startService(intent);
                }
			}
            else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist; otherwise
				// they move this list's own position and redraw the rows, or show an error when
				// there is no playlist.
				if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                                            playerService.getPrevAction(),
                                            null,
                                            Audio474332.this,
                                            playerService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                                            playerService.getNextAction(),
                                            null,
                                            Audio474332.this,
                                            playerService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
				// state.
				Playlist.ShuffleMode curMode = getShuffleMode();
				if (curMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode curMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// toasting each new mode; an unlisted mode is left as it is.
				switch (curMode) {
					case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    }
					case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    }
					case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    }
					default: {
                        break;
                    }
				}
			}
		}
    }

    /*==============================================================================================
    Context menu
    ==============================================================================================*/

    /**
     * Handle the selected context menu item.
     * @param item The selected item.
     * @return True if handled; false if handling will continue.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateTrackMenu; -1 goes straight to the
        // base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Display info for the track selected
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

		// Determine the action
		switch (groupId) {
			// Set ringtone from current track
			case 1: {

        		// Ringtone, notification and alarm share one flow: without WRITE_SETTINGS the user
        		// goes to the settings screen first, with it the storage permission is checked and
        		// then the ringtone service started. The group id doubles as the request code
        		// through both steps.
        		if (contextRingtoneEnabled) {
            		if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, trackIndex);
                    }
                    else {
                        checkSettingsPermissionAndSet(1, trackIndex);
                    }
                }

				break;
			}

            // Set notification sound from current track
            case 2: {

        		if (contextNotificationEnabled) {
            		if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, trackIndex);
                    }
                    else {
                        checkSettingsPermissionAndSet(2, trackIndex);
                    }
                }

				break;
			}

            // Set alarm sound from current track
            case 3: {

        		if (contextAlarmEnabled) {
            		if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, trackIndex);
                    }
                    else {
                        checkSettingsPermissionAndSet(3, trackIndex);
                    }
                }

				break;
			}

            // Share
            case 4: {
                if (contextShareEnabled) {
                    Intent sendIntent = null;

                    // Share uses getNowPlayingText for the row's track, falling back to a
                    // listening-to line with the default brand name when that text is empty.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {

                            // Get the now playing text
                            String status = getNowPlayingText(track);

                            // See if we need to force the title
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to,
                                                   NameFormatter.getDefaultName(Audio474332.this, brandId));
                            }

                            // Create the intent
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Send the intent to the share app
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Download the track to the cache and play it when done
            case PlaylistAdapter.MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Only downloadable, non-live tracks are downloaded.
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        // PendingIntent.getService hands back an existing PendingIntent when the
                        // request code and intent match, so each call takes a fresh code from
                        // RequestCodes.next().
                        int playRequestCode = RequestCodes.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.syriVan.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.syriVan.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.syriVan.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.syriVan.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.syriVan.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio474332_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.syriVan.extra.TITLE", title);
                        }
                        // The play intent carries what the service needs for this track: index,
                        // player type, playlist id, the manager's preferences name, the title when
                        // known, and a PendingIntent for the manager's load of the playlist file.
                        // Wrapped as a PendingIntent, it becomes the download's autoplay target.
                        Intent loadIntent = Audio474332_PlaylistManager.createLoadIntent(this,
                                "Audio474332_playlist.json");
                        playIntent.putExtra("com.syriVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service starts the download directly; otherwise the
                            // same request goes to AudioCacheService as a DOWNLOAD intent with
                            // AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.startDownload(track.url, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.syriVan.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.syriVan.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.syriVan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.syriVan.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download the track to the cache
            case PlaylistAdapter.MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        // Without a bound cache service the download is requested by intent with
                        // AUTOPLAY false; with one, downloadItem is called directly.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.syriVan.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.syriVan.extra.FROM_URI", track.url);
                            intent.putExtra("com.syriVan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.downloadItem(track.url);
                        }
                    }
                }
                break;
            }

            // Cancel the download of the track
            case PlaylistAdapter.MENU_STOP_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;
            }

            // Play the given track
            case PlaylistAdapter.MENU_GOTO_TRACK:
            case PlaylistAdapter.MENU_GOTO_CURRENT_TRACK: {
                // Both go-to entries play the chosen track through playTrackAt.
                playTrackAt(trackIndex);

                getEventAction();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause the given track
            case PlaylistAdapter.MENU_PAUSE: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; requeue is turned off before the intent is sent.
                if (playerService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(playerService.getPlaylist()) &&
                    playlist.isCurrentTrack(trackIndex)) {

                    playerService.playlistIndex = 0;
                    playerService.setRequeue(false);
                    Intent intent = new Intent(
                        playerService.getPauseAction(),
                        null,
                        Audio474332.this,
                        playerService.getClass());
                    startService(intent);
                }
                break;
            }

            // Stop the given track
            case PlaylistAdapter.MENU_STOP: {
                if (playerService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(playerService.getPlaylist()) &&
                    playlist.isCurrentTrack(trackIndex)) {

                    playerService.playlistIndex = 0;
                    playerService.setRequeue(false);
                    Intent intent = new Intent(
                                                playerService.getStopAction(),
                                                null,
                                                Audio474332.this,
                                                playerService.getClass());
                    startService(intent);
                }
                break;
            }

            // Rewind the given track to the start
            case PlaylistAdapter.MENU_RESTART: {
                if (playerService != null && playlist != null) {
                    // For the track now playing, the player seeks to 0 and any cached position is
                    // reset; for another track only the cached position is reset, which needs the
                    // cache service. The rows are redrawn only when something changed.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) &&
                        playlist.isCurrentTrack(trackIndex)) {
                        playerService.playlistIndex = 0;
                        playerService.setRequeue(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUrl(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getUrl(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete cache entry
            case PlaylistAdapter.MENU_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Deletion goes through the bound service when present, otherwise through
                        // a DELETE intent to AudioCacheService.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.syriVan.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.syriVan.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteItem(track.url);
                        }
                    }
                }
                break;
            }

            // The selected activity is unknown
			default: {

                // Pass it on
				return super.onContextItemSelected(item);
			}
		}

		// Handled
		return true;
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; on earlier versions WRITE_SETTINGS is
		// granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
        }
		return true;
	}

	/**
	 * Set the selected track as the device's ringtone.
	 * @param trackIndex   The index of the track to use for the ringtone
	 * @param ringtoneType The ringtone type to set
	 */
	private void setRingtoneFrom(int trackIndex, final int ringtoneType)
	{
        // Make sure that an SD card is mounted
        if (!isExternalStorageMounted()) {
			// Checks run in order: storage, playlist, valid index, not a live stream, then
			// telephony for the ringtone type. Each failure shows a toast and starts nothing.
			Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                          getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
			return;
		}

        // See if the playlist is available
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Get the selected track item info
		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

        // Cannot use live streams as ringtones
        if (item.source.isLive()) {
			Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream,
                          getRingtoneTypeName(ringtoneType)),
			    Toast.LENGTH_LONG).show();
			return;
		}

        // Cannot set the ringtone if telephony is not available
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist folder and the RingtoneManager type; its
        // outcome comes back as a SetRingtoneService broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.syriVan.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.syriVan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.syriVan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
	}


	/**
	 * Returns true if the device supports telephony.
	 */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of
        // PHONE_TYPE_NONE returns false.
        return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


	/**
	 * Returns the name of a ringtone type.
	 *
	 * @param ringtoneType The ringtone type to get the name of.
	 *
	 * @return The name of the ringtoneType as a string.
	 */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String message;
        // Only the three RingtoneManager types used here have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return message;
    }


	/**
	 * Returns true if external storage is mounted, otherwise false.
	 */
	private static boolean isExternalStorageMounted()
	{
		// Read-only media reports MEDIA_MOUNTED_READ_ONLY, which does not equal MEDIA_MOUNTED, so
		// it counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * Show a confirmation dialog.
	 * @param question  The question to ask.
	 * @param listener The button click listener for both buttons.
	 * @param cancelListener The listener called when the dialog is cancelled.
	 */
	private void showConfirmDialog(
            String question,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
	{
        // Both buttons share one listener, which tells them apart by its which argument;
        // cancelling the dialog, as with back, calls cancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(question)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void showRefreshItem()
    {
        // Before the options menu exists there is no item. refreshProgressPending records the
        // request, and onCreateOptionsMenu replays it once the item is found.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshItem()
    {
        // Collapsing the action view ends the progress display, and the pending flag is cleared
        // even without a menu so a later menu does not show progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

	/**
	 * Show or hide playback controls and set the state; update the track title, if available.
	 */
	private void updatePlayerUi()
    {
        // Get the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // seekBar is looked up afresh on every call because onStop clears it; without the seek bar
        // in the layout nothing else is updated.
        if (seekBar == null) {
            return;
        }

        // Controls are live only while the service plays this playlist; otherwise everything
        // returns to defaults and the title shows the no-track string.
        if (playerService != null && isPlayingCurrentPlaylist()) {

            // Enable the seek bar
            seekBar.setEnabled(true);

            // Check playback readiness
            if (playerService.hasTrack()) {

                // Initialize the seek bar
                int total = playerService.getDuration();
                // The bar's range is the track duration, so progress values are positions in the
                // units the service reports.
                seekBar.setMax(total);

                // Update the track title if not already done
                if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(playerService.getTrackTitle());
                }

				// Show the current playback time and set the progress
                int progress = playerService.getPosition();
                String text = "0:00";
                // A position of -1 from the service means none is known; the bar and time then
                // show the start.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    text = TimeFormat.format(progress);
                }
                else {
                    seekBar.setProgress(0);
                }
				setCurrentTime(text);
				
				// Show the total playback time
				int duration = playerService.getDuration();
				text = "0:00";
				if (duration != -1) {
					text = TimeFormat.format(duration);
				}
				setTotalTime(text);

                // Start moving the seek bar
                if (playerService.isPlaying()) {
                    // While playing, the progress runnable is scheduled one second out, and it
                    // keeps rescheduling itself while playback continues.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service plays this playlist; the time label
            // follows the drag whenever the service is bound.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(
                        SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {

                            // Seek
                            if (playerService != null) {

                                // Set the player progress if playback is in progress
                                if (isPlayingCurrentPlaylist()) {
                                    playerService.seekTo(progress);
                                }

                                // Show the new playback time
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // No operation
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // No operation
                    }
                }
            );

            // Update the buttons
            updatePlayPauseButtons(playerService.isPlaying());
        }
        else {

            // Set back to defaults
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();

            // Update the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
	}

    /**
     * Set the title of the current track.
     * @param trackTitle The title of the current track.
     */
    private void setTrackTitle(String trackTitle)
    {
        // statusText is set even when the view is missing, so the text is still saved, restored
        // and compared against the no-track string.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Set current track play time.
     * @param trackTime The time of the current track.
     */
    private void setCurrentTime(String trackTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(trackTime);
        }
    }

    /**
     * Set current track total time.
     * @param trackTime The time of the current track.
     */
    private void setTotalTime(String trackTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(trackTime);
        }
    }

	/**
     * Show or hide the play and pause buttons based on playback.
     *
     * @param isPlaying True to show the pause button, false to show the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
		// Make sure this is the playing playlist if playing
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		
		// Set the play button state
        if (playButton == null) {
            // Exactly one of the two buttons ends up visible: pause while this playlist plays,
            // play otherwise, including when the flag refers to another playlist.
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
			else {
                playButton.setVisibility(View.VISIBLE);
            }
		}

		// Set the pause button state
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
			else {
                pauseButton.setVisibility(View.GONE);
            }
		}
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both the service and the playlist exist and isSamePlaylist matches them;
        // many control decisions in this activity go through this check.
        return (playerService != null && playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist()));
    }

    /**
     * Stop blinking the current time.
     */
	private void resetTimeBlink()
	{
		// Make sure the current time is visible
		if (blinkTimer != null && currentTimeView != null) {
            // Stopping the blinker alone could leave the time hidden mid-blink, so it is made
            // visible explicitly.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Updates the seek bar and current time every second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
		@Override
		public void run()
        {
			// Runs on the UI thread through postDelayed: it copies the service position into the
			// bar and time and reschedules itself one second later while playing. It stops once
			// playback stops, the service is gone or the seek bar has been dropped.
			if (playerService != null) {
				if (seekBar != null) {
					int position = playerService.getPosition();
					if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
					}
					else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
					}
					if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
					return;
				}
				isPositionLogEnabled();
			}
		}
	};

    /**
     * Show the refresh progress and launch a playlist manager to expand the playlist for this
     * activity.
     */
    private void startPlaylistExpand()
    {
        // Create the playlist manager
        Intent intent = new Intent("com.syriVan.Audio474332.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio474332_PlaylistManager.class);

        // The manager receives this template through the static setLastPlaylist, not the intent,
        // so it must be set before startService.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio474332/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        // Set up the playlist
        Audio474332_PlaylistManager.setLastPlaylist(expander.build());

        // Pass the arguments from XML
        intent.putExtra("com.syriVan.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio474332_track_files);
        intent.putExtra("com.syriVan.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio474332_track_titles);
        intent.putExtra("com.syriVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio474332_track_descriptions);
        intent.putExtra("com.syriVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio474332_track_types);
        intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME",
                        "Audio474332_playlist.json");
        // SAVE_AFTER_EXPANDING is set, and the file name matches the one savePlaylist and
        // startPlaylistLoad use.
        intent.putExtra("com.syriVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the receiver ends the
        // progress shown next on both EXPANDED and ERROR_EXPANDING.
        startService(intent);

        // Show the progress action
        showRefreshItem();
    }

    private void savePlaylist()
    {
        // Create the playlist manager
        Intent intent = new Intent("com.syriVan.Audio474332.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio474332_PlaylistManager.class);

        // Uses the same file name as loads and expansions.
        intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", "Audio474332_playlist.json");
        // Handed over through the static setLastPlaylist before the intent starts the manager.
        Audio474332_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void startPlaylistLoad(long maxAge)
    {
        // Create the playlist manager
        Intent intent = new Intent("com.syriVan.Audio474332.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio474332_PlaylistManager.class);

        // The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then starts
        // an expansion.
        intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME",
                        "Audio474332_playlist.json");
        // In milliseconds.
        intent.putExtra("com.syriVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void playTrackAt(int trackIndex)
    {
        // Set the new track index
        if (playlist != null) {
            // The list's current index moves before any check, so the selection changes even when
            // nothing can be played.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the new track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so an index the adapter cannot resolve returns early.
        AudioItem trackItem = (adapter != null ? adapter.getItem(trackIndex) : null);

        // Check for error
        if (trackItem == null) {
            return;
        }
        if (playerService == null) {
            return;
        }
        // Requeue is turned off for an explicit play of a chosen track.
        playerService.setPlaylist(playlist);
        playerService.playlistIndex = 0;
        playerService.setRequeue(false);

        Intent intent = new Intent(playerService.getPlayAction(),
                                   null,
                                   Audio474332.this,
                                   playerService.getClass());
        // Unlike the play button's intent, this one carries only the track index, not the player
        // type.
        intent.putExtra("com.syriVan.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Reload the title view on the next update
        titleView = null;

        // A bound service gets an immediate UI refresh; otherwise the same play intent is used to
        // bind, and onServiceConnected refreshes the UI when the connection arrives.
        if (serviceBound) {

            // We're already bound to the service; update the UI
            updatePlayerUi();
        }
        else {

            // Bind to the service then update
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio474332_activity_title);
    }

    /*==============================================================================================
    Private methods
    ==============================================================================================*/

    private static boolean isUiUpdateEnabled()
    {
        // Always returns true.
        return true;
    }

    private static boolean isPositionLogEnabled()
    {
        // Always returns false.
        return false;
    }

    private static boolean isNowPlayingEnabled()
    {
        // Always returns true.
        return true;
    }

    private static boolean isCacheEnabled()
    {
        // Always returns false.
        return false;
    }

    private boolean differsFromLastFailedStream(String url)
    {
        // A null url gives false, so a live item without a url opens the panel with empty stats
        // instead of fetching; any other url is fetched unless it equals the last failure.
        return url != null && !url.equals(lastFailedStreamUrl);
    }

    /**
     * Returns true if the cached file with the given name exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // The cache service maps the entry's file name to a path and the file must exist there; an
        // unbound service or an empty name gives false.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Brings the rows' cache states up to date in the background, in place of a run still going.
     */
    private void startCacheSync()
    {
        // An AsyncTask instance can run only once, so each sync gets a new task; the old one is
        // cancelled so only the newest pass redraws the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Builds the "listening to" text for a track, including artist, album and year if known.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        // Title Song with artist A and year 1999 gives Song (A, 1999); album B and year 2001
        // without artist gives Song (B, 2001); only a year gives Song (2001). A remote item then
        // gets a space and its url appended.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ?
                       (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else {
                // Without a title the URI is used alone, shareable or not. With neither, the text
                // is empty, so callers fall back to the default name.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        // An empty text returns empty rather than the listening_to wrapper, so callers can test
        // its length to pick their fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Hands a newly loaded playlist to the player, keeping the current track if it is playing.
     */
    private void processNewPlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens, and a service holding no playlist
        // simply receives the new one.
        if (playerService != null && newPlaylist != null) {
            Playlist currentPlaylist = playerService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // For the receiver callers, playlist is the same object as newPlaylist. When the
                // service's playlist is not sameAs that one, it must still match by
                // isSamePlaylist, or the service keeps what it plays. The playing track is then
                // found in the new list by the old current index when that item matches, else by
                // item, then by url, and set as current when valid.
                if (!currentPlaylist.sameAs(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.sameTrack(currentPlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied onto the new playlist before the service receives
                // it.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.playlistIndex = 0;
        }
    }

    private void refreshPlaylistList()
    {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and menu listener; later calls
        // only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio474332));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Cache states and the scroll position are refreshed for the new contents before auto-play
        // is considered.
        startCacheSync();
        restoreListState();

        // Check for a pending auto-play request
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(playerService.getPlaylist());
                // Parsed as Stopped || (isPaused() && !isCurrent): a requested track starts only
                // when the player is stopped or paused on another playlist, so playback in
                // progress is not interrupted and a paused player of this playlist stays paused.
                // The request is cleared either way.
                if (playerService.getState() == AudioService.PlayerState.Stopped || playerService.isPaused() && !isCurrent) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a track request, only autoPlayPending can start track 0, under the same
                // player-state rule.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.getState() == AudioService.PlayerState.Stopped || playerService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListState()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the first fully visible row stored by saveListState, scrolling to the top when
            // none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row is fully visible, as with an empty list, so the top is saved instead.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // getPreferences uses a file private to this activity; the player state and current
            // track are stored beside the scroll position, and commit writes them synchronously.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Clearing infoTask and pendingItem marks the fetch finished; the dialog work is posted to
     * uiHandler so it runs on the main thread whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        // Reset the track info pending flag and task
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is removed before the panel opens.
                        removeDialog(3);

                        String eol = System.getProperty("line.separator");

                        String trackInfo = "";
                        // Stats are shown only for a real result; null and the shared empty
                        // instance both give a plain title and no stats. With stats, item title
                        // Radio and song title Tune give Radio, two line breaks, then Tune.
                        if (stats != null && stats != StreamStats.empty()) {

                            // Set the title
                            if (stats.getSongTitle().length() > 0) {
                                infoTitle = item.title + eol + eol + stats.getSongTitle();
                            }
                            else {
                                infoTitle = item.title;
                            }

                            // Set the stats
                            String mediaStatus = getString(stats.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                            String mediaListeners =
                                getString(R.string.metadata_current_listeners,
                                          stats.currentListeners,
                                          stats.uniqueListeners);
                            mediaListeners += eol +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol;
                            mediaListeners +=
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + eol;
                            String mediaBitRate =
                                getString(R.string.metadata_bitrate, stats.bitrate);
                            trackInfo += mediaStatus + eol +
                                         mediaListeners + mediaBitRate;
                        }
                        else {
                            infoTitle = item.title;
                        }

                        // Set the display parts
                        infoShoutcast = trackInfo;
                        // Artist, album and year are cleared so values left from an earlier panel
                        // do not show, and the panel starts scrolled to the top.
                        infoArtist = "";
                        infoAlbum = "";
                        infoYear = "";
                        infoDescription = item.description;
                        infoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        differsFromLastFailedStream(item.url);
                    }
                }
            );
        }
    }

	/**
     * Display a short toast message on the screen.
     *
     * @param message The message to show.
     */
	private void showToast(String message)
	{
        // Empty or null messages show nothing; the one Toast is reused, so a new message replaces
        // the text of the one showing.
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
	 * Set the shuffle mode.
     */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
        // Update playlists
        if (playlist != null) {
            // Turning shuffle on reshuffles this playlist each time; turning it off only records
            // SEQUENTIAL.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (playerService != null) {
            playerPlaylist = playerService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when there is no playlist here or
            // it does not containsAll of this playlist's items.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !playerPlaylist.containsAll(playlist))) {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
		
		// Save shuffle mode to preferences
        SharedPreferences prefs = getPrefs();
        // Stored under PLAYLIST_MODE, which loadShuffleMode reads back on the next getShuffleMode
        // call.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

		// See if the message was specified
		if (message != null && message.length() > 0) {
            showToast(message);
        }
	}

	/**
	 * Set the shuffle indicator.
     */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
        ImageButton toggle = (ImageButton) findViewById(R.id.indicator_shuffle);
		// SHUFFLE keeps the current image, tinted primaryColor; SEQUENTIAL and any other mode
		// reset to the shuffle icon tinted secondaryColor.
		if (toggle != null) {

			// Set the shuffle indicator image color
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    toggle.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    toggle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    toggle.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
	}

	/**
     * Set the repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
        // Update playlists
        if (playerService != null) {
            // The service and this playlist both take the new mode, and the choice is stored under
            // REPEAT_MODE for loadRepeatMode.
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

		// Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

		// See if the message was specified
		if (message != null && message.length() > 0) {
            showToast(message);
        }
	}

	/**
	 * Set the repeat mode indicator.
     */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// Set the repeat indicator image and color
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
            // ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted
            // primaryColor; OFF and unlisted modes get the plain repeat icon tinted
            // secondaryColor.
            switch (repeatMode) {
                case OFF: {
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                case ONE_TRACK: {
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /*==============================================================================================
    Preferences
    ==============================================================================================*/

    private SharedPreferences getPrefs()
    {
        // A named preferences file, so every activity opening this name shares the modes, unlike
        // the per-activity getPreferences file used by saveListState.
        return getSharedPreferences("com.syriVan.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // Nothing stored gives OFF; a stored name that is not a RepeatMode constant makes valueOf
        // throw IllegalArgumentException.
        return prefs != null ?
               Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
               null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // Nothing stored gives SEQUENTIAL; an unknown stored name makes valueOf throw.
        return prefs != null ?
               Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
               null;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference wins; the playlist, then the service, then OFF are consulted only
        // when loadRepeatMode returns null, which happens only without a preferences object.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: preference first, then playlist, service and SEQUENTIAL
        // when no preferences object exists.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /*==============================================================================================
    Cache operations
    ==============================================================================================*/

    final class PlaylistCacheTask extends AsyncTask
    {

        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * services through it off the main thread.
         */
        Audio474332 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Returns Boolean true when any cache entry was changed, which tells onPostExecute to
            // redraw; the loops stop early once the task is cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state and download permission are sampled once per pass.
                boolean networkAvailable = DeviceState.isNetworkAvailable();
                boolean downloadAllowed = DeviceState.isDownloadAllowed();

                // See if we're playing a track
                if (activity.playerService != null) {

                    // Get the now playing track
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When the service plays another playlist, tracks are compared with
                    // AudioItem.empty().
                    AudioItem playingTrack =
                        playingThisPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    // Update the caching status on all the tracks in the list
                    int totalTracks = activity.playlist.size();
                    // For each track with a cache entry, a downloaded entry keeps its flag only
                    // while the network is available and its file exists. An entry in DOWNLOADED
                    // state without the flag is marked downloaded under the same test, or else
                    // reset to NONE.
                    for (int i = 0; i < totalTracks && !isCancelled(); i++) {

                        // Get the track data
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.url;
                        boolean isPlayingTrack = track.isSameTrack(playingTrack);

                        // Check the cache status
                        if (activity.cacheService.hasItem(uri)) {

                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {

                                    // File was deleted
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // Update download in progress
                            CacheItem.CacheState downloadStatus = cacheItem.state;
                            // Queued downloads restart only when downloads are allowed (an
                            // unmetered network), and only for remote, non-live tracks.
                            if (downloadAllowed && downloadStatus == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.source.isLive()) {
                                    activity.cacheService.downloadItem(track.url);
                                }
                            }
                            else if ((downloadStatus == CacheItem.CacheState.PLAYING ||
                                      downloadStatus == CacheItem.CacheState.STREAMING) &&
                                     (!playingThisPlaylist || !isPlayingTrack)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // If this is the current track, then update its playback status
                        if (playingThisPlaylist && isPlayingTrack) {
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!activity.playerService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                }
                else {

                    // Update the caching status on all the tracks in the list
                    int totalTracks = activity.playlist.size();
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled, by the same network and file test; play states are left as they
                    // are.
                    for (int i = 0; i < totalTracks && !isCancelled(); i++) {

                        // Get the track data
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.url;

                        // Check the cache status
                        if (activity.cacheService.hasItem(uri)) {

                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemDownloaded(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // doInBackground always returns a Boolean; a cancelled task or a pass that changed
            // nothing does not redraw.
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

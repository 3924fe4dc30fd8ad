/*
 * Runs a playlist-based audio player screen. It builds the playlist or loads it through
 * Audio474370_PlaylistManager, lists it in a RecyclerView through PlaylistAdapter, and drives a
 * bound AudioService with startService intents built from the service's action getters. A second
 * bound AudioCacheService handles downloads, and CacheSyncTask lines up its entries with the files
 * on disk and the player state in the background. Local broadcasts from the player, the cache and
 * the playlist manager reach inner receivers, which update the seek bar, title, buttons and rows.
 * Binding and receiver registration happen in onStart and are undone in onStop, so the service
 * fields can be null and most paths check them.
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
 * Implements the adapter's click and menu callbacks. Row taps reach onTrackClick, and context
 * menus are built in onCreateTrackMenu, whose group and item ids onContextItemSelected decodes.
 */
public class Audio474370 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Bound AudioService, set in playerConnection when binding completes and dropped in onDestroy.
     * It is null before the first connection, so every use checks it. Commands reach the service
     * as startService intents, while reads such as position, duration and state are direct calls.
     */
    private AudioService playerService = null;
    /**
     * Playlist shown in the list. onCreate builds it from resource arrays for non-expandable
     * lists. It is replaced by the manager's playlist on load or expand broadcasts. It is also
     * swapped for the service's own instance when both hold the same playlist at connection time.
     */
    private Playlist playlist = null;
    /**
     * Brand id passed to NameFormatter for the fallback share text. It stays -1 until onCreate
     * looks it up.
     */
    int brandId = -1;
    /**
     * True when the track types and files resource arrays form an expandable playlist. In that
     * case the playlist comes from the saved JSON file through the manager, onStop saves it,
     * onRestart reloads or re-expands it, and the refresh menu item is kept. The flag is saved
     * across rotation.
     */
    private boolean playlistExpandable = false;
    private boolean retaining = false;
    /**
     * Refresh menu item found in onCreateOptionsMenu. It is null before the menu is built and
     * whenever the item was removed.
     */
    private MenuItem refreshItem = null;
    /**
     * startProgressWhenActionReady records that a spinner was wanted before the menu existed.
     * needRefreshAction keeps the refresh item in the menu. Both survive rotation.
     */
    private boolean startProgressWhenActionReady = false;
    private boolean needRefreshAction = false;

    /**
     * Its adapter is created once in refreshList and afterwards only receives new playlists, which
     * is why other code casts getAdapter() to PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used to save and restore the first fully visible row when the screen pauses and
     * returns.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Pending sound request, kept while permission dialogs or the settings screen are open: the
     * menu group 1 to 3 and the row index. Both are -1 when nothing is pending. Grant, denial,
     * cancel and the negative button each reset them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;


    private static boolean firstRun = true;

    private int rotation = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service resets it to -1,
     * so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending = false;
    /**
     * Each receiver is non-null while it is registered. onStart registers one only when its field
     * is null, and onStop unregisters it and sets the field to null, so a repeated onStart does
     * not register it twice.
     */
    private AudioServiceReceiver audioReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private AudioCacheServiceReceiver cacheReceiver = null;

    private PlaylistManagerReceiver playlistReceiver = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * showToast reuses this one Toast, so a new mode message replaces the text on screen instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Tint for play, pause, prev, next, the title and both times; secondaryColor tints the shuffle
     * and repeat indicators when inactive. applyThemeColors overwrites both. The initial value
     * remains only if no toolbar theme resolves and no swatch color arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Visibility the blinker gives the current time text on its next tick. Each tick flips it, so
     * the text alternates.
     */
    private boolean blinking = false;
    /**
     * Created with the activity on the main thread, so work posted from lookup callbacks changes
     * dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog (id 2) is open. Its OK button or a cancel clears it. It is
     * saved across rotation. When it is true, onCreate loads the playlist with a maximum age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only when
     * playerConnection connects. onStart skips a new bind while either is set. onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    /**
     * Bound AudioCacheService, set in cacheConnection. When it is null, download and delete
     * requests fall back to startService intents with AudioCache actions.
     */
    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;
    private CacheApi serviceHandle = null;
    /**
     * Current reconciliation task. startCacheSync cancels the previous one before starting
     * another, and onStop cancels it. onPostExecute ignores cancelled tasks, so only the newest
     * result redraws the list.
     */
    private CacheSyncTask cacheSyncTask = null;

    /**
     * Switches for the context menu entries and the toolbar share item. The first four are checked
     * when a context menu is built and again when an entry is chosen. optionsShareEnabled decides
     * whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Item whose details the progress dialog (id 3) is fetching. It is saved as a parcelable, so
     * onCreate can tell that a lookup was under way when the state was saved.
     */
    AudioItem pendingItem;
    /**
     * Background lookup behind dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed. showTrackInfo clears it, and so does a failure to open an asset.
     */
    InfoTask pendingInfoTask;
    /**
     * URL of the last live stream whose stats lookup returned null. onPrepareDialog skips a new
     * lookup for that same URL and shows empty stats at once. It is written from the
     * StreamInfoListener callback, hence volatile, and it is saved across rotation.
     */
    volatile String lastFailedStreamUrl;

    /**
     * refreshPlaybackUi and the Stopped case look it up again, and onStop clears it, so callers
     * check it for null.
     */
    private SeekBar seekBar = null;

    /**
     * Contents of the track info dialog. showTrackInfo writes them and onPrepareDialog reads them;
     * a null or empty field hides its row. All are saved across rotation, but trackInfoScrollY is
     * saved only while the dialog is shown.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog for id 2 and filled in onPrepareDialog. onSaveInstanceState reads
     * the scroll offset of the scroll view inside it.
     */
    private View trackInfoView = null;
    /**
     * View lookups cached on first use. playTrackAt and onStop reset titleView to null, so later
     * calls look it up again.
     */
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView titleView = null;

    /**
     * When both buttons exist, updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;

    /**
     * Toggles the current time text between visible and invisible each time BlinkTask runs it. The
     * Paused state starts it, and stopBlinking stops it and makes the text visible again.
     */
    private BlinkTask blinker = new BlinkTask(new Runnable() {

        @Override
        public void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
                blinking = !blinking;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio474370_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns true only for a non-null URL other than lastFailedStreamUrl. For example, with the
     * last failure at URL A, A gives false and B gives true. A null URL gives false, so a live
     * item without a URL gets empty stats without a lookup.
     */
    private boolean differsFromLastFailedStream(String url) {
        return (null != url && !url.equals(lastFailedStreamUrl));
    }

    /**
     * Set the ringtone, notification sound, or alarm sound for the selected item
     */
    private void setSoundWithPermission(int type, int position) {
        // The request is recorded first so the dialog callbacks and onRequestPermissionsResult can
        // find it. The menu type 1 to 3 doubles as the permission request code, which
        // onRequestPermissionsResult switches on.
        permissionRequestCode = type;
        permissionItemIndex = position;

        // When storage permission is already granted, the sound is set now. Otherwise the system
        // decides whether a rationale is due, then either the confirm dialog or a direct
        // permission request follows, and the outcome arrives in onRequestPermissionsResult.
        boolean havePermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!havePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio474370.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button, or any other button id, drops the
                                        // pending request so a later result cannot act on it.
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Menu groups 1 to 3 map to the RingtoneManager sound types.
            switch (type) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because the request finished without any callback.
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks the user to grant the "write system settings" permission
     */
    private void showWriteSettingsRationale(int type, int position) {
        // Records the request for onActivityResult, then asks the user to confirm opening the
        // system screen for the write settings permission. Without confirmation the pending
        // request is dropped.
        permissionRequestCode = type;
        permissionItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this app, so the settings screen opens on
                                // this app's entry. Request code 50 is matched in
                                // onActivityResult.
                                intent.setData(Uri.parse("package:com.syriVan"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons, so callers switch on which. The cancel listener
     * handles a cancel, such as with the back key, which fires no button click.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored. The single Toast is created lazily with empty text and
     * then updated, so quick successive mode changes show only the latest message.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Scrolls to the row stored under listIndex in this activity's private preferences, or to the
     * top when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row with a synchronous commit. When a playlist exists, it also
     * saves the player state name and current index. Nothing is written when the list has no
     * layout manager.
     */
    private void saveScrollPosition() {
        if (null != layoutManager) {
            // With no row fully visible, 0 is stored so the restore scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * spins the refresh action meanwhile. A PLAYLIST_EXPANDED broadcast installs the result and
     * stops the spinner. An ERROR broadcast with ERROR_EXPANDING status only stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syriVan.Audio474370.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio474370_PlaylistManager.class);

        // The expander here carries settings, not items: the storage key, automatic expansion, the
        // current shuffle and repeat modes, and the class name as the playlist id.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio474370/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        // Handed to the manager through its static setter before the service is started.
        Audio474370_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.syriVan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio474370_track_files);
        intent.putExtra("com.syriVan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio474370_track_titles);
        intent.putExtra("com.syriVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio474370_track_descriptions);
        intent.putExtra("com.syriVan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio474370_track_types);
        intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME",
                "Audio474370_playlist.json");
        intent.putExtra("com.syriVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; one day is
     * 86400000. PLAYLIST_LOADED installs the result. PLAYLIST_NOT_LOADED makes the receiver fall
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.syriVan.Audio474370.PlaylistManager.action.LOAD",
                null,
                this,
                Audio474370_PlaylistManager.class);

        intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME",
                "Audio474370_playlist.json");
        intent.putExtra("com.syriVan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != titleView) {
            titleView.setText(title);
        }
    }

    /**
     * Makes the row the playlist's current track, hands the playlist to the service, and sends a
     * play intent with the index. The first play also binds with that same intent and lets
     * onServiceConnected refresh the UI; when already bound, the UI refreshes here. With no
     * service or no adapter item nothing is sent, though the current index has already moved.
     */
    private void playTrackAt(int position) {

        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (null != adapter) ? adapter.getItem(position) : null;
        if (null != item && null != playerService) {
            playerService.setPlaylist(playlist);
            playerService.playlistIndex = 0;
            playerService.setRequeue(false);

            Intent intent = new Intent(playerService.getPlayAction(),
                    null,
                    this,
                    playerService.getClass());
            intent.putExtra("com.syriVan.extra.TRACK_INDEX",
                    position);
            startService(intent);

            // Forgetting the title view makes refreshPlaybackUi take the new track's title from
            // the service.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                        playerConnection,
                        BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            // Controls are live only while the service plays this screen's playlist. Otherwise the
            // else branch resets everything to a stopped look.
            if (null != playerService && isServiceOnThisPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    // Progress and max come straight from the service's position and duration, so
                    // the seek bar works in the service's units.
                    seekBar.setMax(playerService.getDuration());

                    // The title is replaced only when the view was never looked up, no status was
                    // set, or it reads the no-track text. A now-playing or error text set by a
                    // broadcast therefore stays.
                    if (null == titleView ||
                            null == statusText ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getTrackTitle());
                    }

                    String timeText;

                    int currentPosition = playerService.getPosition();
                    // -1 from the service means there is no position yet, shown as progress 0 and
                    // 0:00. The duration below follows the same rule.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    int totalTime = playerService.getDuration();
                    timeText = (totalTime != -1) ? TimeFormat.format(totalTime) : "0:00";

                    setTotalTimeText(timeText);

                    // While playback lasts, progressUpdater reposts itself every second from here
                    // on.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek; programmatic setProgress calls arrive with fromUser
                // false. The service is moved only while it is on this playlist. The time text
                // follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (null != playerService) {
                                if (isServiceOnThisPlaylist()) {
                                    playerService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn along with the reset controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause only while the service plays this screen's playlist, and play otherwise. Each
     * button is looked up once, then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServiceOnThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when both objects exist and isSamePlaylist matches the service's playlist to this
     * one. Receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isServiceOnThisPlaylist() {
        return (null != playerService &&
                null != playlist &&
                playlist.isSamePlaylist(playerService.getPlaylist()));
    }

    // Keeps the service's playlist in step with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist plist) {
        // Nothing happens without a service and a new playlist. If the service has no playlist
        // yet, the new one is simply handed over.
        if (null != playerService && null != plist) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepare();
                // When the service's list differs from the current playlist but is the same
                // playlist as the new one, the service's track is carried into the new list. The
                // old index is kept if the old list's item there is still the service's current
                // item. Otherwise the item is searched in the new list, first by value, then by
                // URL. Example: old index -1, service playing X, X at index 6 of the new list
                // gives 6.
                if (!servicePlaylist.sameAs(playlist)) {
                    // A different playlist identity leaves the service untouched.
                    if (!servicePlaylist.isSamePlaylist(plist)) {
                        return;
                    }
                    int oldTrackPosition = servicePlaylist.getCurrentIndex();
                    if (oldTrackPosition == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(oldTrackPosition),
                                    playerService.getCurrentItem())) {
                        AudioItem oldTrack = playerService.getCurrentItem();
                        if (null != oldTrack) {
                            oldTrackPosition = plist.indexOf(oldTrack);
                            if (oldTrackPosition == -1) {
                                oldTrackPosition = plist.indexOf(oldTrack.url);
                            }
                        } else {
                            oldTrackPosition = -1;
                        }
                    }
                    // When the track is not found (-1), the new list keeps its own current index.
                    if (plist.isValidIndex(oldTrackPosition)) {
                        plist.setCurrentIndex(oldTrackPosition);
                    }
                }
                // The new playlist takes over the service's player state, then is given to the
                // service.
                plist.playerState = playerService.getState();
            }
            playerService.setPlaylist(plist);
            playerService.playlistIndex = 0;
        }
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise it checks
     * whether the file exists at the cache's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return null != cacheService && null != fileName && fileName.length() > 0 &&
                new File(cacheService.getItemPath(fileName)).exists();
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // The group id picks the action and the item id carries the row position;
        // onContextItemSelected decodes both. Groups: 6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share. An invalid position adds nothing. A null item gets a generic header and
        // no info entry.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called by system when the "write system settings" permission request is completed
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen started by
        // showWriteSettingsRationale. Once writing is allowed, the stored request is replayed
        // through setSoundWithPermission, which may still ask for storage permission. Otherwise
        // the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                        permissionItemIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            final int id = v.getId();

            // Play hands this playlist to the service and plays its current track, or index 0
            // without a playlist. This also moves the service over from any other playlist it was
            // on.
            if (id == R.id.play) {
                if (null != playerService) {
                    playerService.setPlaylist(playlist);
                    playerService.playlistIndex = 0;

                    Intent intent = new Intent(playerService.getPlayAction(),
                            null,
                            this,
                            playerService.getClass());
                    intent.putExtra("com.syriVan.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.syriVan.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whatever playlist it is on.
                if (null != playerService) {
                    Intent intent = new Intent(playerService.getPauseAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != playerService) {
                    Intent intent = new Intent(playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next control the service only while it plays this playlist. Otherwise
                // they just move this playlist's cursor and redraw the rows, and without a
                // playlist they show an error.
                if (isServiceOnThisPlaylist()) {
                    Intent intent = new Intent(playerService.getPrevAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    Intent intent = new Intent(playerService.getNextAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Each change shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 goes to the superclass. Any other id is the row index set in
        // onCreateTrackMenu or by the adapter's entries.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int mainGroup = item.getGroupId();

        // Track info stores the item and shows the progress dialog. onPrepareDialog for id 3 then
        // starts the lookup for pendingItem.
        if (mainGroup == 6) {
            if (null != playlist) {
                AudioItem audioItem = playlist.getItem(index);
                if (null != audioItem) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        AudioItem audioItem;
        Intent intent = null;
        Intent serviceIntent = null;
        boolean trackEvent = false;

        switch (mainGroup) {
            // Sound entries first need the write-settings permission. With it,
            // setSoundWithPermission continues to the storage permission. Without it, the
            // rationale dialog leads to the settings screen, and onActivityResult replays the
            // request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        showWriteSettingsRationale(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        showWriteSettingsRationale(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        showWriteSettingsRationale(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (null != playlist) {
                        audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            // Share uses the item's description text. It falls back to the brand
                            // name in the listening-to string when the item has neither a title
                            // nor a URL.
                            String text = getTrackDescription(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        NameFormatter.getDefaultName(this,
                                                brandId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play applies only to remote, non-live items. The play intent is wrapped
            // in a PendingIntent and handed to the cache service with the download, along with a
            // second PendingIntent that loads this screen's playlist file.
            case PlaylistAdapter.MENU_DOWNLOAD_AND_PLAY:
                if (null != playlist) {
                    audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // PendingIntents are matched by request code and intent, not extras. Fresh
                        // ids from RequestCodes keep this one and the reload intent from replacing
                        // each other or earlier requests.
                        int playRequestCode = RequestCodes.next();
                        Playlist plist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.syriVan.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.syriVan.extra.TRACK_INDEX", index);
                        intent.putExtra("com.syriVan.extra.PLAYER_TYPE", 0);
                        if (null != plist) {
                            intent.putExtra("com.syriVan.extra.PLAYLIST_ID", plist.id);
                        }
                        intent.putExtra("com.syriVan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio474370_PlaylistManager.getBroadcastPrefix());

                        if (null != title && !title.isEmpty()) {
                            intent.putExtra("com.syriVan.extra.TITLE", title);
                        }
                        Intent managerIntent = Audio474370_PlaylistManager.createLoadIntent(this,
                                "Audio474370_playlist.json");
                        intent.putExtra("com.syriVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                        if (null != playPendingIntent) {
                            // A bound cache service takes the request directly. Otherwise the same
                            // request goes out as a DOWNLOAD intent, started after the switch.
                            if (null != cacheService) {
                                cacheService.startDownload(audioItem.url,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                serviceIntent = new Intent("com.syriVan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.syriVan.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.syriVan.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.syriVan.extra.AUTOPLAY_INTENT", playPendingIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download follows the same remote and non-live rule, with autoplay off.
            case PlaylistAdapter.MENU_DOWNLOAD:
                if (null != playlist) {
                    audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (null == cacheService) {
                            serviceIntent = new Intent("com.syriVan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.syriVan.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.syriVan.extra.AUTOPLAY", false);
                        } else {
                            cacheService.downloadItem(audioItem.url);
                        }
                    }
                }
                break;
            // Stop download needs the bound cache service; without it the entry does nothing.
            case PlaylistAdapter.MENU_STOP_DOWNLOAD:
                if (null != playlist && null != cacheService) {
                    audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Both go-to entries play the row.
            case PlaylistAdapter.MENU_GOTO_TRACK:
            case PlaylistAdapter.MENU_GOTO_CURRENT_TRACK:
                playTrackAt(index);
                trackEvent = true;
                break;
            // Pause and stop act only when the row is the current track of the service's playlist
            // and that playlist is this one. The intent is started after the switch.
            case PlaylistAdapter.MENU_PAUSE:
                if (null != playerService && null != playlist
                        && playlist.isSamePlaylist(playerService.getPlaylist())
                        && playlist.isCurrentTrack(index)) {
                    playerService.playlistIndex = 0;
                    playerService.setRequeue(false);
                    serviceIntent = new Intent(playerService.getPauseAction(), null, this,
                            playerService.getClass());
                }
                break;
            case PlaylistAdapter.MENU_STOP:
                if (null != playerService && null != playlist
                        && playlist.isSamePlaylist(playerService.getPlaylist())
                        && playlist.isCurrentTrack(index)) {
                    playerService.playlistIndex = 0;
                    playerService.setRequeue(false);
                    serviceIntent = new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                }
                break;
            // Restart seeks the playing row to 0 and resets its stored cache position. For any
            // other row only the stored position is reset, which needs the cache service. The rows
            // are redrawn when something changed.
            case PlaylistAdapter.MENU_RESTART:
                if (null != playerService && null != playlist) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(playerService.getPlaylist())
                            && playlist.isCurrentTrack(index)) {
                        playerService.playlistIndex = 0;
                        playerService.setRequeue(false);
                        playerService.seekTo(0);
                        if (null != cacheService) {
                            cacheService.setItemPosition(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else if (null != cacheService) {
                        cacheService.setItemPosition(playlist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case PlaylistAdapter.MENU_DELETE_DOWNLOAD:
                if (null != playlist) {
                    audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        if (null == cacheService) {
                            serviceIntent = new Intent("com.syriVan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.syriVan.extra.FROM_URI", audioItem.url);
                        } else {
                            cacheService.deleteItem(audioItem.url);
                        }
                    }
                }
                break;
            // Unknown groups return the superclass's answer without starting a service.
            default:
                return super.onContextItemSelected(item);
        }
        // Only the cases with no bound service to call directly, plus pause and stop, set a
        // service intent.
        if (null != serviceIntent) {
            startService(serviceIntent);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters. The control stub is inflated before buttons are looked up. The
        // recycler is set up before refreshList can fill it. Saved state is read before the
        // playlist source is chosen, because it decides the maximum file age.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio474370_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout's root instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons route their clicks to onClick; buttons missing from the layout are skipped.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells the list that its own size does not depend on the adapter's
        // contents.
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the brand id has not been looked up yet.
        if (brandId == -1) {
            brandId = NameFormatter.getDefaultBrandId(this);
        }

        // Set when a track info lookup was pending when the state was saved. Together with
        // showingTrackInfo, it forces a maximum age of 0 below.
        boolean gettingTrackInfo = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack selects a row to play once the service and the playlist are both ready.
        Intent intent = getIntent();
        if (null != intent) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent, and the
        // playlist arrives with that request's broadcast. Only a fresh start recomputes
        // expandability here. The spinner resumes only for an expansion.
        if (Audio474370_PlaylistManager.isLoadingOrExpanding(this)) {
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio474370_track_types,
                        R.array.Audio474370_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio474370_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio474370_track_types,
                    R.array.Audio474370_track_files);
            // Expandable playlists come from the saved file. The maximum age is one day, or 0 while
            // the track-info dialog is shown or being fetched.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once, with no round trip through the manager.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio474370/playlist_3";
                // Defaults to static data
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio474370_track_files,
                        R.array.Audio474370_track_titles,
                        R.array.Audio474370_track_descriptions,
                        R.array.Audio474370_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (null != display) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown during a track info lookup; cancelling it
        // stops the task and drops the pending item. Dialog 2 shows the details, and its views are
        // kept in trackInfoView for onPrepareDialog to fill.
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (null != pendingInfoTask) {
                                    pendingInfoTask.cancel(true);
                                    pendingInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            case 2:
                LayoutInflater li =
                        LayoutInflater.from(this);
                trackInfoView =
                        li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later rotation no longer
                                // treats the dialog as open.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with a share icon, or removed when
        // optionsShareEnabled is false.
        if (optionsShareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while needRefreshAction is set, i.e. for expandable
        // playlists.
        // refreshItem stays null otherwise, so the spinner methods only record state.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Only the lookup and the service reference are dropped here. onStop already unbinds and
        // unregisters the receivers.
        if (null != pendingInfoTask) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Every case that leaves handled false falls through to the superclass at the end.
        // goto_current_track always shows the no-current-track toast, whatever is playing.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the new list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                handled = false;
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share prefers the service's track: its title in the listening-to text, plus a
                // space and the URL for remote items. Without a service track it describes this
                // playlist's current item, and with nothing found it uses the brand name. Example:
                // a remote item titled Song gives the listening-to text for Song, a space, then
                // the URL.
                String description = "";
                if (null != playerService && playerService.hasTrack()) {
                    String trackTitle = playerService.getTrackTitle();
                    if (null != trackTitle &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (null != currentItem &&
                            currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.url;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    description = getTrackDescription(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, NameFormatter.getDefaultName(this, brandId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            // Shuffle items change the mode but still report unhandled, so the superclass also
            // sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (null != playerService) {
                    // Stop goes to the service whatever playlist it is on. With no service, the
                    // item still counts as handled.
                    startService(new Intent(playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved each time the screen leaves the foreground.
        saveScrollPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled from the trackInfo fields. An empty or null field hides its
                // heading, divider and value together.
                if (showingTrackInfo && null != trackInfoView) {

                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != titleText) {
                        // A missing or empty title shows the no-title text instead.
                        String title =
                                (null != trackInfoTitle && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View headingView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != headingView) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (null != dividerView) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (null != valueView) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingView) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (null != dividerView) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (null != valueView) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                            trackInfoView.findViewById(R.id.album_heading);
                    dividerView =
                            trackInfoView.findViewById(R.id.album_line);
                    valueView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != headingView) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (null != dividerView) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (null != valueView) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingView) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (null != dividerView) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (null != valueView) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                            trackInfoView.findViewById(R.id.year_heading);
                    dividerView =
                            trackInfoView.findViewById(R.id.year_line);
                    valueView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != headingView) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (null != dividerView) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (null != valueView) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingView) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (null != dividerView) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (null != valueView) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != headingView) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (null != dividerView) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (null != valueView) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != headingView) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (null != dividerView) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (null != valueView) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    dividerView =
                            trackInfoView.findViewById(R.id.description_line);
                    valueView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != headingView) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (null != dividerView) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (null != valueView) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // The offset is applied after layout, once the scroll view knows
                                // its content height. trackInfoScrollY is 0 for a new dialog and
                                // the saved offset after rotation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != headingView) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (null != dividerView) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (null != valueView) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the lookup for pendingItem. Live streams fetch stream stats;
                // assets use AssetInfoTask and other files use FileInfoTask. Each task is kept in
                // pendingInfoTask so cancelling the dialog can stop it.
                final AudioItem item = pendingItem;
                if (null != item) {
                    if (item.source.isLive()) {
                        if (differsFromLastFailedStream(item.url)) {
                            pendingItem = item;
                            // A null result records the URL as failed, so the next request for it
                            // skips the lookup, and the dialog shows empty stats.
                            StreamInfoListener listener = new StreamInfoListener() {
                                @Override
                                public void onStreamInfo(StreamStats stats) {
                                    if (null == stats) {
                                        lastFailedStreamUrl = item.url;
                                        stats = StreamStats.empty();
                                    }
                                    showTrackInfo(item, stats);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingInfoTask = task;
                            task.execute(item.url);
                        } else {
                            // For the same URL as the last failure there is no lookup, and empty
                            // stats are shown at once.
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Non-live results go to Audio474370_TrackInfoCallback, built with this
                        // activity and the item.
                        TrackInfoListener listener = new Audio474370_TrackInfoCallback(this, item);

                        // Assets are opened relative to the playlist folder when one is set, for
                        // example folder "audio" and URI "a.mp3" give "audio/a.mp3". A failure to
                        // open clears the lookup and shows the item's title and description.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingInfoTask = task;
                            try {
                                String uri = item.url;
                                String folder = playlist.folder;
                                if (null != folder && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(uri);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (null != handler) {
                                    handler.post(new Audio474370_AssetOpenFailureRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            pendingInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // Without an item there is nothing to look up. The dialog removal and the
                    // error toast are posted, so they run after onPrepareDialog returns.
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio474370.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu toolbarMenu) {
        int id;

        MenuItem menuItem;
        menuItem =
                toolbarMenu.findItem(R.id.shuffle_mode);
        if (null != menuItem) {
            SubMenu menu = menuItem.getSubMenu();
            if (null != menu) {
                // Checks the submenu entry matching the current mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                id =
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem =
                        menu.findItem(id);
                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem =
                toolbarMenu.findItem(R.id.repeat_mode);
        if (null != menuItem) {
            SubMenu menu = menuItem.getSubMenu();
            if (null != menu) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
                Playlist.RepeatMode mode = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id =
                                R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id =
                                R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem =
                        menu.findItem(id);
                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(toolbarMenu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes are the menu types 1 to 3 passed by setSoundWithPermission. An empty
        // grantResults array (an interrupted request) counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }
        // The pending request is cleared for every request code, including codes passed to the
        // superclass.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return, and the ad is refreshed in the same
        // case. EXPANDED status re-expands, SAVED reloads the file with a one-day age limit, and
        // any other status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio474370_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only while a lookup is pending, so onCreate's null check tells the
        // two cases apart.
        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is shown. Otherwise
        // TrackInfoScrollY is absent and onCreate reads 0.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound with a START intent unless a bind is already pending or
        // done. The cache service is bound on every onStart and unbound on every onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.syriVan.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.syriVan.extra.PLAYER_TYPE",
                    0);
            bindService(intent,
                    playerConnection,
                    BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // The receivers below cover the service's state, position, now-playing text and errors;
        // the cache status; ringtone results; and the manager's load, save, expand and error
        // broadcasts.
        if (null == audioReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter("com.syriVan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syriVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syriVan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syriVan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syriVan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                broadcastManager.registerReceiver(audioReceiver,
                        intentFilter);
            }
        }

        if (null == cacheReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter("com.syriVan.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver,
                    intentFilter);
        }

        if (null == ringtoneReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter("com.syriVan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syriVan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter("com.syriVan.Audio474370.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syriVan.Audio474370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syriVan.Audio474370.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syriVan.Audio474370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syriVan.Audio474370.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }

        // Shows the current state right away; onServiceConnected refreshes again when the service
        // connects later.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on every stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable &&
                !Audio474370_PlaylistManager.isSavingOrExpanding(
                        this)) {
            savePlaylist();
        }
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding mirrors onStart: the player only when a bind was requested, the cache every
        // time.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (null != audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != cacheReceiver) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are forgotten and the spinner stopped, so the next start looks them up again
        // and a menu rebuilt later does not spin.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 means there is no swatch color; then only the title color is applied.
        if (-1 != swatchColor) {
            toolbarColor = swatchColor;
            LinearLayout topContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (null != topContainer) {
                topContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Examples: "Song (LP, Band, 1999)", or "Song (Band, 1999)" without album, then a space and
     * the URI when it is shareable. Without a title only the URI is used. The result is formatted
     * through R.string.listening_to, and is empty with an empty description.
     */
    private String getTrackDescription(AudioItem audioItem) {
        String description = "";

        if (null != audioItem) {

            String title = audioItem.title;
            if (null != title && title.length() > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append(title);
                String albumTitle = audioItem.album;
                String albumArtist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (null != albumTitle) && albumTitle.length() > 0;
                boolean haveAlbumArtist = (null != albumArtist) && albumArtist.length() > 0;
                boolean haveYear = (null != year) && year.length() > 0;
                // The parenthesis lists album, artist and year in that order, skipping empty ones,
                // and is left out when all three are empty.
                if (haveAlbum || haveAlbumArtist || haveYear) {
                    builder.append(" (");
                    if (haveAlbum) {
                        builder.append(albumTitle);
                        if (haveAlbumArtist) {
                            builder.append(", ").append(albumArtist);
                        }
                        if (haveYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (haveAlbumArtist) {
                        builder.append(albumArtist);
                        if (haveYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                }
                if (audioItem.isRemote()) {
                    if (0 < builder.length()) {
                        builder.append(" ");
                    }
                    builder.append(audioItem.url);
                }
                description = builder.toString();
            } else {
                String uri = audioItem.url;
                if (null != uri && uri.length() > 0) {
                    description = audioItem.url;
                }
            }

        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Redraws the list whenever the cache reports a status change. onStart registers it and onStop
     * removes it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A changed cache entry is redrawn in its row. The sync is not run again from here,
            // because the states it sets come back as this broadcast.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the service plays another playlist are ignored
            // entirely.
            String action = intent.getAction();

            if (!isServiceOnThisPlaylist()) {
                return;
            }

            if ("com.syriVan.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is parsed with valueOf, which throws for a null or unknown name.
                String stateName =
                        intent.getStringExtra("com.syriVan.extra.STATE");
                intent.getIntExtra("com.syriVan.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing takes the title from the service, shows the pause button and
                    // resets the time. Stopped resets the time and clears the title unless it
                    // already reads no-track. Playing refreshes everything. Paused starts the time
                    // text blinking.
                    case Preparing:
                        if (null != playerService) {
                            setTrackTitle(playerService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (null != statusText &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinker) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn and the cache sync restarts, so the
                // row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.syriVan.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the seek bar has not been looked up.
                if (null != seekBar) {
                    int position =
                            intent.getIntExtra("com.syriVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.syriVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.syriVan.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no-track.
                if (null == text || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (null != playerService &&
                            playerService.getState() == AudioService.PlayerState.Stopped &&
                            null != statusText &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.syriVan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syriVan.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.syriVan.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syriVan.Audio474370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when a service exists and it has
                // either no playlist or the same playlist as the old one. Example: a service on
                // another playlist gives false, so that playback is not taken over.
                boolean handOverToService = !(null == playerService ||
                        (null != playerService.getPlaylist() &&
                                !playerService.getPlaylist().isSamePlaylist(playlist)));
                // The loaded playlist takes its modes from getRepeatMode and getShuffleMode, which
                // read preferences first, not from the file.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist plist = Audio474370_PlaylistManager.getCurrentPlaylist();
                if (null != plist) {
                    playlist = plist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (handOverToService) {
                        playerService.setPlaylist(playlist);
                        playerService.playlistIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (null != playerService && isServiceOnThisPlaylist()
                            && playerService.getState() == AudioService.PlayerState.Paused) {
                        if (null != blinker) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.syriVan.Audio474370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the file cannot be loaded, the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.syriVan.Audio474370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like the loaded case, without the save and the UI refresh. The spinner
                // stops even if no playlist arrived.
                boolean handOverToService = !(null == playerService ||
                        (null != playerService.getPlaylist() &&
                                !playerService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist plist = Audio474370_PlaylistManager.getCurrentPlaylist();
                if (null != plist) {
                    playlist = plist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (handOverToService) {
                        playerService.setPlaylist(playlist);
                        playerService.playlistIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.syriVan.Audio474370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syriVan.Audio474370.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.syriVan.PlaylistManager.extra.STATUS");
                if (null != stateName) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to save
     * under the same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syriVan.Audio474370.PlaylistManager.action.SAVE",
                null,
                this,
                Audio474370_PlaylistManager.class);

        intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME",
                "Audio474370_playlist.json");
        Audio474370_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
     * Connection for the player binding started in onStart or playTrackAt, and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's reference, and serviceBound marks the
            // bind as complete.
            ServiceBinder binder = (ServiceBinder) service;
            playerService =
                    (AudioService) binder.reference.get();
            serviceBound = true;

            // The UI is refreshed first, and blinking resumes when the service is paused on this
            // playlist.
            refreshPlaybackUi();

            if ((null != playerService) && isServiceOnThisPlaylist()) {
                AudioService.PlayerState state = playerService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (null != blinker) {
                        blinker.start();
                    }
                }
            }

            if (null != playlist && null != playerService) {
                Playlist plist = playerService.getPlaylist();
                // A missing or empty service playlist receives this one. A service playlist with
                // the same identity replaces this one instead, so the adapter shows the service's
                // current index.
                if (null == plist || 0 == plist.size()) {
                    playerService.setPlaylist(playlist);
                    playerService.playlistIndex = 0;
                    playerService.setRequeue(false);
                } else if (playlist.isSamePlaylist(plist)) {
                    playlist = plist;
                    playerService.playlistIndex = 0;
                    playerService.setRequeue(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(plist);
                    }
                }

                // Auto-play is consumed here when the playlist was ready before the service;
                // refreshList handles the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn because, when preferences are unavailable, the modes can
            // now come from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; playerService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache binding made on every onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            // The cache file is selected and merged before startCacheSync, so the first sync works
            // on the selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio474370_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /**
     * When the refresh menu item does not exist yet, the request is only remembered in
     * startProgressWhenActionReady, and onCreateOptionsMenu starts the spinner once the item is
     * found. With an item present, the flag ends up false.
     */
    protected void startRefreshSpinner() {
        MenuItem item = refreshItem;
        if (null != item) {
            MenuItemCompat.expandActionView(item);
        }
        startProgressWhenActionReady = (null == item);
    }

    /**
     * Collapses the action view if it exists and clears any remembered start, so a menu built
     * later will not spin.
     */
    protected void stopRefreshSpinner() {
        MenuItem item = refreshItem;
        if (null != item) {
            MenuItemCompat.collapseActionView(item);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Puts playlist into the list, creating the adapter once and reusing it afterwards, then
     * restores the scroll row and resyncs the cache. Auto-play runs only if both the playlist and
     * the service exist, and only when the service is stopped or paused on another playlist, so
     * playback already running is not interrupted.
     */
    private void refreshList() {
        if (null == recyclerView) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null == adapter) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio474370.this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio474370));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (null != playlistAdapter) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        startCacheSync();
        if (null != playlist && null != playerService) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.getState() == AudioService.PlayerState.Stopped || (playerService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // autoPlayTrack is spent even when playback was not started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.getState() == AudioService.PlayerState.Stopped || (playerService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Lines up the cache entries of the playlist's items with the files and the player, in the
     * background. A sync still running is cancelled first.
     */
    private void startCacheSync() {
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
        }
        // The task reads the playlist and the services through this activity field rather than
        // through constructor arguments.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the getPreferences
     * file used for the scroll position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences(
                "com.syriVan.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A saved mode wins. Since getSavedShuffleMode yields SEQUENTIAL when nothing is stored,
        // the playlist, service and default fallbacks are reached only when the preferences object
        // is null.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else {
                if (null != playerService) {
                    mode = playerService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the saved value defaults to OFF, so the fallbacks apply only when the
        // preferences object is null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else {
                if (null != playerService) {
                    mode = playerService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getModePreferences();
        if (null != preferences) {
            String defaultModeName = Playlist.RepeatMode.OFF.name();
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            String name = preferences.getString("REPEAT_MODE",
                    defaultModeName);
            mode = Playlist.RepeatMode.valueOf(name); // defaults to no repeating
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getModePreferences();
        if (null != preferences) {
            String defaultModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String name = preferences.getString("PLAYLIST_MODE",
                    defaultModeName);
            mode = Playlist.ShuffleMode.valueOf(name); // defaults to sequential order
        }
        return mode;
    }

    /**
     * Sequential shows the plain shuffle icon in the secondary tint. Shuffle only switches the
     * tint to primary and keeps whatever icon is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in the secondary tint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's, and SHUFFLE also shuffles them. The
     * service's playlist is reshuffled only when there is no playlist here or it does not hold all
     * of this playlist's items; a list that holds them all is not reordered here. The mode is then
     * drawn, stored and toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist plist = null;
        if (null != playerService) {
            plist = playerService.getPlaylist();
        }
        if (null != plist) {
            plist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (((null != playlist) ? !plist.containsAll(playlist) : true)) {
                    plist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getModePreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the indicator and stores it. A null
     * message, as from the options menu, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != playerService) {
            playerService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getModePreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                String name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean haveSettingsPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveSettingsPermission = Settings.System.canWrite(this);
        }
        return haveSettingsPermission;
    }

    /**
     * Set the ringtone, notification sound, or alarm sound for the selected item
     */
    private void setItemAsSound(int position, int type) {
        // type is a RingtoneManager.TYPE_* value. It needs mounted external storage, a valid index
        // and a non-live item. A ringtone also needs hasPhoneService() to be true, while other
        // types skip that check.
        if (isExternalStorageMounted()) {
            Playlist plist = playlist;
            AudioItem item = null;
            if (null != plist) {
                // An out-of-range position yields no item, which leads to the could-not-get-item
                // toast.
                item = (plist.isValidIndex(position)) ? plist.getItem(position) : null;
                if (null != item) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || !(type == RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.syriVan.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.syriVan.SetRingtoneService.AUDIO_FOLDER",
                                    plist.folder);
                            intent.putExtra("com.syriVan.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the RingtoneManager ringtone, notification and alarm types are valid. Any other value
     * throws.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * True when no TelephonyManager is returned. Otherwise true when the phone type is anything
     * but PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return null == manager || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A color of -1 takes the primary color from the toolbar theme, keeping the old value when no
     * theme resolves; any other color is used as given. secondaryColor starts equal to it and is
     * derived with getColorForTheme when a theme resolves. Transport controls and texts then get
     * the primary tint, shuffle and repeat the secondary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId =
                    ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getDefaultThemeColor(ThemeUtils.resolveTheme(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId =
                ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getColorForTheme(ThemeUtils.resolveTheme(this, themeResId),
                    primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (null != imageView) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The view is looked up lazily and cached; nothing happens when the layout has no such view.
     */
    private void setCurrentTimeText(String timeText) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased, plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it stops the blinker and
     * shows the text, so a blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (null != blinker) {
            if (null != currentTimeView) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the pending lookup first. Then, on the main thread through the handler, it removes
     * the progress dialog, builds the dialog texts and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {

        pendingInfoTask = null;
        pendingItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    StringBuilder builder = new StringBuilder();
                    // stats is compared by reference with StreamStats.empty(). A non-empty result
                    // puts the item title, a blank line and the current song title, if any, into
                    // the title. It also puts five status lines into trackInfoShoutcast: online
                    // state, current and unique listeners, peak, max and bitrate.
                    if (null != stats &&
                            stats != StreamStats.empty()) {
                        String lf = System.getProperty("line.separator");
                        String title = stats.getSongTitle();
                        if (title.length() > 0) {
                            builder.append(item.title);
                            builder.append(lf).append(lf);
                            builder.append(title);
                        } else {
                            builder.append(item.title);
                        }
                        trackInfoTitle = builder.toString();
                        builder.setLength(0);
                        boolean online = stats.online != 0;
                        builder.append(getString((online) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)).
                                append(lf).
                                append(getString(R.string.metadata_current_listeners,
                                        stats.currentListeners,
                                        stats.uniqueListeners)).append(lf).
                                append(getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners)).append(lf).
                                append(getString(R.string.metadata_max_listeners,
                                        stats.maxListeners)).append(lf).
                                append(getString(R.string.metadata_bitrate,
                                        stats.bitrate));
                    } else {
                        // Empty stats leave only the item title and an empty stats block, which
                        // onPrepareDialog hides.
                        trackInfoTitle = item.title;
                        builder.append("");
                    }
                    trackInfoShoutcast = builder.toString();
                    // Artist, album and year are blanked, so rows left from an earlier item are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo =
                            true;
                    showDialog(2);
                    differsFromLastFailedStream(item.url);
                }
            });
        }
    }

    /**
     * Runs off the main thread and reads the activity's fields directly. It returns a Boolean
     * telling whether any cache entry changed, which onPostExecute uses to redraw. Each loop step
     * checks isCancelled, so a newer sync can stop it early.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio474370 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist plist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            if (null != plist && null != cacheService) {
                // Network and download availability are sampled once for the whole pass.
                boolean networkAvailable = DeviceState.isNetworkAvailable();
                boolean downloadAllowed = DeviceState.isDownloadAllowed();

                AudioService service = activity.playerService;
                if (null != service) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the current-track marking below is skipped because isServicePlaylist is
                    // false.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem currentItem =
                            (isServicePlaylist) ?
                                    activity.playerService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (null != listItem) {
                            String uri = listItem.url;
                            boolean isCurrentUri = listItem.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag is kept only if isNetworkAvailable() is true and the
                                // cached file exists. A DOWNLOADED item without the flag gets the
                                // flag when its file is present, and falls back to NONE when it is
                                // not.
                                if (cacheItem.downloaded) {
                                    boolean isReallyHere = networkAvailable &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!isReallyHere) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isReallyHere = networkAvailable &&
                                                activity.cachedFileExists(cacheItem.fileName);
                                        if (isReallyHere) {
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live items start downloading when downloads
                                // are allowed. Entries still marked PLAYING or STREAMING that are
                                // not the service's current track become STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isRemote() && !listItem.source.isLive()) {
                                        activity.cacheService.downloadItem(listItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isServicePlaylist || !isCurrentUri) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // entry unchanged.
                            if (isServicePlaylist && isCurrentUri) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service - no current
                    int size = activity.playlist.size();
                    // Same downloaded-flag checks as the loop above, without queue or playback
                    // handling.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (null != listItem) {
                            String uri = listItem.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isReallyHere = networkAvailable &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!isReallyHere) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isReallyHere = networkAvailable &&
                                                activity.cachedFileExists(cacheItem.fileName);
                                        if (isReallyHere) {
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (null != activity.playlist) {
                    cacheService = activity.cacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object object) {
            // A cancelled task's result is dropped, so only the newest sync redraws the list.
            Boolean changed = (Boolean) object;
            if (!isCancelled() && changed) {
                if (null != activity.recyclerView) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * While the service plays, copies its position into the seek bar and time text once a second
     * and reposts itself. Once playback stops, the next run does not repost, and the loop ends. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService service = playerService;
            if (null != service) {
                if (null != seekBar) {
                    int position =
                            service.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
}

package com.syriVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in
 * a background thread.
 * <p>
 * Specify these parameters for <code>LOAD</code> in the intent:
 * <ul>
 * <li><code>PlaylistManager.extra.FILENAME</code></li>
 * <li><code>PlaylistManager.extra.MAX_AGE_MILLISECS</code></li>
 * </ul>
 * Specify these parameters for <code>EXPAND</code> in the intent:
 * <ul>
 * <li><code>PlaylistManager.extra.FILES_RES_ID</code></li>
 * <li><code>PlaylistManager.extra.TITLES_RES_ID</code></li>
 * <li><code>PlaylistManager.extra.DESCRIPTIONS_RES_ID</code></li>
 * <li><code>PlaylistManager.extra.TRACK_TYPES_RES_ID</code></li>
 * <li><code>PlaylistManager.extra.SAVE_AFTER_EXPANDING</code></li>
 * <li><code>PlaylistManager.extra.FILENAME</code></li>
 * </ul>
 * Specify these parameters for <code>SAVE</code> in the intent:
 * <ul>
 * <li><code>PlaylistManager.extra.FILENAME</code></li>
 * </ul>
 * The current status is kept in shared preferences under the key <code>STATUS</code>
 * and results are sent as local broadcasts.
 */
public class Audio474380_PlaylistManager extends IntentService {

    // Static final variables
    private static final String sharedPreferencesName = "com.syriVan.Audio474380.PlaylistManager";

    // Action names for Intents sent to this service
    private static final String ACTION_LOAD = "com.syriVan.Audio474380.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.syriVan.Audio474380.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.syriVan.Audio474380.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.syriVan.Audio474380.PlaylistManager.action.CANCEL";

    // Action names for Intents broadcast by this service
    private static final String BROADCAST_PLAYLIST_SAVED = "com.syriVan.Audio474380.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.syriVan.Audio474380.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.syriVan.Audio474380.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syriVan.Audio474380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast for when an action failed or was cancelled
    private static final String BROADCAST_ERROR = "com.syriVan.Audio474380.PlaylistManager.broadcast.ERROR";

    // Parameters which may be received in an Intent to this service
    private static final String EXTRA_FILENAME = "com.syriVan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.syriVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.syriVan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.syriVan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syriVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syriVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syriVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Parameters which may be sent in an Intent broadcast by this service
    private static final String EXTRA_STATUS = "com.syriVan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.syriVan.PlaylistManager.extra.PLAYLIST_ID";

    // Set when a CANCEL request arrives
    private volatile boolean cancelled = false;
    // The loader/saver and expander in use, kept so that they can be cancelled
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * This is static so the playlist outlives each service instance and is reachable from the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio474380_PlaylistManager() {
        super("Audio474380_PlaylistManager");
    }

    /**
     * Create an Intent to load a playlist from a file.
     * @param context The context to start the service from
     * @param filename The name of the playlist file
     * @return intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio474380_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check in loadPlaylist, so a load started from
        // this intent accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Load a playlist from a file. When the maximum age is positive, a file older
     * than that (or dated in the future) is rejected as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.open(this, filename);
                // A cancelled loader returns null without changing the status, so it stays LOADING
                // unless onHandleIntent then records a cancellation. A failed one is ERROR_LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else if ((maxAgeMillis > 0L)
                        && (((now - store.timestamp) < 0L) || ((now - store.timestamp) > maxAgeMillis))) {
                    // A stale file yields a null playlist, so the caller sends PLAYLIST_NOT_LOADED
                    // with status STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = store.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * The status lives in shared preferences so other components can query it without binding to
     * this service. Without a stored value it is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = result.name();
                statusName = prefs.getString("STATUS", statusName);
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }
    public static String getPrefix() {
        return sharedPreferencesName + ".";
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a Playlist to a file, broadcasting an error if the playlist or file name
     * is missing or saving fails.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null or empty file name, or no playlist, skips saving and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && (playlistFileName != null) && (!"".equals(playlistFileName))) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(playlistFileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // No playlist ID is passed, so the error broadcast carries only the status and, when
        // known, the file name.
        sendErrorBroadcast(playlistFileName, null);
    }
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
    /**
     * Broadcasts that a playlist has been saved.
     */
    private void sendSavedBroadcast(String playlistFileName) {
        Intent broadcastIntent = new  Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsUpdate = prefs.edit();
            if (prefsUpdate != null) {
                prefsUpdate.putString(key, status.name());
                // commit() writes synchronously, so getStatus reads the new value as soon as
                // setStatus returns. It runs on the worker thread, where blocking is acceptable.
                prefsUpdate.commit();
            }
        }
    }
    /**
     * Broadcasts that loading, expanding or saving failed or was cancelled.
     * Some or all of these will be added to the Intent:
     * <ul>
     * <li><code>PlaylistManager.extra.STATUS</code></li>
     * <li><code>PlaylistManager.extra.FILENAME</code></li>
     * <li><code>PlaylistManager.extra.PLAYLIST_ID</code></li>
     * </ul>
     * @param playlistFileName
     * @param playlistId
     */
    private void sendErrorBroadcast(String playlistFileName, String playlistId) {
        Intent broadcastIntent = new  Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one set just before this call, which identifies the failed or
        // cancelled step.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the current playlist, if there is one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as both loading and saving, because an expand may be followed by a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager reach only receivers in this process.
        this.broadcastManager =  LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A store that is saving is left to finish rather than being cancelled mid-write. An
        // expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isPending()
                    || store.isRunning())) {
                // Try to stop it.
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Handle actions specified by an incoming {@link Intent}. The intent must specify
     * one of the values for <code>ACTION</code> shown here and matching values for
     * the <code>EXTRA</code> parameters.
     *
     * @see android.app.IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        Playlist playlist = null;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit defaults to one day, while createLoadIntent
                // always passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancellation takes precedence over a null result, so a cancelled load
                    // reports CANCELLED_LOADING rather than NOT_LOADED.
                    if ((this.cancelled)
                            || ((store != null) && store.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        // The status extra tells receivers why nothing was loaded: NOT_FOUND,
                        // STALE or ERROR_LOADING, or LOADING when the loader failed or was
                        // cancelled.
                        Intent broadcastIntent = new  Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new  Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before broadcasting so that receivers calling
                            // getCurrentPlaylist get the loaded playlist.
                            Audio474380_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                // EXPAND works on the current playlist, so a playlist must have been loaded or set
                // first.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    String playlistId = current.id;
                    // Each ID must name a string-array resource. The default 0 is never a valid
                    // resource ID, so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name is excluded here. A null name still allows saving, which
                    // savePlaylist then rejects with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked before any resources are read, and ends the request
                    // with no success broadcast.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, current.id);
                        playlist = null;
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The feed metadata, repeat and shuffle carry over from the
                                // current playlist to the expanded one.
                                this.expander.author = current.author;
                                this.expander.url = current.url;
                                this.expander.description = current.description;
                                this.expander.imageUrl = current.imageUrl;
                                this.expander.repeatMode = current.repeatMode;
                                this.expander.shuffleMode = current.shuffleMode;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes)
                                        .getPlaylist();
                            }
                        }
                    }
                    if ((this.expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new  Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the expanded playlist.
                            Audio474380_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens only after the EXPANDED broadcast, and a failure there
                        // changes the status to ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }
    /**
     * Handles a CANCEL request as soon as it arrives, rather than after the queued
     * requests, by flagging cancellation, stopping any loader or expander in use
     * and stopping the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && (ACTION_CANCEL.equals(intent.getAction()))) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // hence the volatile fields. The flag is never cleared, so every later request to this
            // instance sees it.
            this.cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start ID stops the service even while requests are still
            // queued.
            stopSelf();
        }
        // The CANCEL intent is still queued for onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences under "STATUS", so the static query helpers can
 * read progress without a service instance. A static last-playlist slot links requests: a loaded
 * or expanded playlist is stored there, and expand and save both work from whatever it holds.
 * Cancel intents are handled on the main thread in onStartCommand, which flags the current loader
 * and expander so the worker's later checks report a cancelled outcome.
 */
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

public class Audio474332_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.syriVan.Audio474332.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.syriVan.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.syriVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_EXPAND = "com.syriVan.Audio474332.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.syriVan.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.syriVan.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syriVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.syriVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syriVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = "com.syriVan.Audio474332.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.syriVan.Audio474332.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.syriVan.Audio474332.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.syriVan.Audio474332.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.syriVan.Audio474332.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syriVan.Audio474332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.syriVan.Audio474332.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = "com.syriVan.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.syriVan.PlaylistManager.extra.STATUS";
    /**
     * Set in onCreate; every broadcast helper sends through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy. broadcastError copies
     * it into EXTRA_STATUS, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a stopped service instance for as long as the process lives. Load and
     * expand results are written here by the broadcast helpers, and expand and save read from it.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Volatile so onStartCommand and onDestroy on the main thread see the object the worker is
     * currently using. Both a load and a save replace it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by an ACTION_CANCEL intent and never set back to false, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio474332_PlaylistManager() {
        super("Audio474332_PlaylistManager");
    }

    public static String getPrefsName() {
        return "com.syriVan.Audio474332.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept a cached playlist of any age. An intent built
     * without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio474332_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status any instance wrote,
     * including one that has already stopped. An expansion counts as loading here.
     */
    static boolean isLoading(final ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStoredStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper ctxWrapper) {
        return getStoredStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStoredStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. valueOf can parse the stored string
     * because saveStatus only ever writes enum names.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper ctxWrapper) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.syriVan.Audio474332.PlaylistManager",
                Context.MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS") ?
                PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name())) :
                defaultStatus;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a request that is
     * still running in onHandleIntent. The cancel intent is still passed to super and later
     * arrives at onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then also cancels any loader or expander
                // that is still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any checks so isLoading reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day is treated as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns and overrides its result.
                    // An expander left from an earlier expand in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null)
                            broadcastPlaylistLoaded(playlist, filename);
                        else {
                            // Reached when the load gave no playlist without a cancel.
                            // EXTRA_STATUS then carries what loadPlaylist set: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if the loader ended cancelled.
                            final Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            msgIntent.putExtra(EXTRA_STATUS, status.name());
                            msgIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static slot once, so the whole expansion works from a single playlist
                // even if the slot changes meanwhile.
                final Playlist sourcePlaylist = lastPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // All four resource IDs are needed. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;
                    // A cancel received before expansion starts ends the request at once, with no
                    // expanded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The constructor takes the id and name; the other metadata fields are
                            // copied over before expand runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.url = sourcePlaylist.url;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files,
                                        titles, descriptions, trackTypes).getPlaylist();
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    } else
                        expandedPlaylist = null;
                    // A cancel that arrives during expand takes precedence over any result it
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast, and
                            // broadcastPlaylistExpanded then makes the expanded playlist the one a
                            // later ACTION_SAVE writes.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null)
                                broadcastPlaylistExpanded(expandedPlaylist);
                            // Saving moves the status on from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // There was no playlist to expand, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static slot holds; if it is empty, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * commit writes synchronously, so getStoredStatus sees the new status as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field, so cancel and onDestroy act on this loader
            // rather than any earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    // Only IOException is caught; any other exception from save leaves the status
                    // at SAVING.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The local status holds the non-FRESH outcomes and is applied once at the end. FRESH is set
     * as soon as a load succeeds.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus status = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // The time is taken before opening, so age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the one-day default of 86,400,000 ms and a timestamp
                    // 90,000,000 ms ago, the age exceeds the limit, so the result is STALE and no
                    // playlist is returned. A timestamp in the future gives a negative age, which
                    // is also STALE unless the max age is 0 or less.
                    long age = now - loader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The static slot is not set here; broadcastPlaylistLoaded does that after
                        // the cancellation check in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        status = PlaylistStatus.STALE;
                } else if (loader.hasFailed())
                    status = PlaylistStatus.ERROR_LOADING;
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it, so
                // a missing file is reported as NOT_FOUND, not as a generic error.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                status = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
        // If the loader ends cancelled without throwing, no status is set here and LOADING remains.
        if (status != null)
            setStatus(status);
        return playlist;
    }

    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences prefs =
                getSharedPreferences("com.syriVan.Audio474332.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                // Stores the enum name, which getStoredStatus turns back into a status with
                // valueOf.
                e.putString(key, playlistStatus.name());
                e.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent msgIntent = new Intent();
            msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // A loaded playlist enters the static slot only here, so a load that is cancelled or
            // not found leaves the previous playlist in place.
            lastPlaylist = playlist;
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(msgIntent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent msgIntent = new Intent();
            msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the source playlist with the expanded one, so a later save or expand uses
            // the expanded version.
            lastPlaylist = playlist;
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(msgIntent);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msgIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        // The filename and id are added only when known, so receivers must allow for either one to
        // be missing.
        if (filename != null)
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(msgIntent);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone while the status is SAVING, so a save that is
        // under way can finish writing. A running or pending load loader is cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Any expander that is still running or pending is cancelled the same way as in
        // onStartCommand.
        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }
}

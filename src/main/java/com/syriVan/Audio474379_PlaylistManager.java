/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * can read the state from any context without the service instance. A loaded or expanded playlist
 * is kept in a static field that later EXPAND and SAVE intents read, so a LOAD (or
 * setCurrentPlaylist) must come first. A CANCEL intent is handled in onStartCommand on the main
 * thread: it sets a flag, cancels the loader and expander, and stops the service.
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

public class Audio474379_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; onDestroy reads it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once true every later LOAD
     * in this instance ends as CANCELLED_LOADING and every EXPAND with a current playlist ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with any code in the process
     * that calls getCurrentPlaylist or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio474379_PlaylistManager() {
        super("Audio474379_PlaylistManager");
    }

    /**
     * The STATUS extra carries the current status name, which tells receivers which operation
     * failed; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String path, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
                 getActionPrefix() +
                "broadcast.ERROR" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syriVan.PlaylistManager.extra.STATUS", status.name());
        if (path != null) {
            intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", path);
        }
        if (playlistId != null) {
            intent.putExtra("com.syriVan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers should build their broadcast filters from this prefix plus the suffixes used in
     * the broadcast methods.
     */
    public static String getActionPrefix() {
        return "com.syriVan.Audio474379.PlaylistManager.";
    }

    private void broadcastPlaylistSaved(String path) {
        Intent intent = new Intent();
        intent.setAction(
                getActionPrefix() +
                "broadcast.PLAYLIST_SAVED" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so once setStatus returns, getStatus called from another
     * thread already sees the new value.
     */
    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.syriVan.Audio474379.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    /**
     * Reads the stored preference rather than the field, so it works without a running service;
     * the value persists on disk, so a process killed mid-load can still read LOADING later.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A zero max age turns off the age check, because loadPlaylist tests thresholdMillisecs > 0;
     * without this extra onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String path) {
        // Create intent to load the playlist from file
        Intent intent = new Intent("com.syriVan.Audio474379.PlaylistManager.action.LOAD", null, context, Audio474379_PlaylistManager.class);
        // Set the filename.
        intent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", path);
        // Allow the file to be any age.
        intent.putExtra("com.syriVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens and is fresh; it returns null for stale, not
     * found, failed or cancelled loads. A cancelled but not failed load leaves the status at
     * LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String path, long thresholdMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get time loading began
                long timestamp = System.currentTimeMillis();
                // Load the playlist from file
                loader.open(Audio474379_PlaylistManager.this, path);
                // If not canceled then check the file age
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is load start minus the loader's file timestamp. With a one-day
                    // threshold of 86,400,000 ms, a file stamped 90,000,000 ms earlier is STALE,
                    // and a stamp in the future gives a negative age, which is also STALE.
                    long age = timestamp - loader.timestamp; // Get the file age in milliseconds.
                    // Check to see if the file has expired.
                    if (thresholdMillisecs > 0 && (age < 0 || age > thresholdMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told of the new playlist here, before onHandleIntent
                        // sends the PLAYLIST_LOADED broadcast.
                        playlist = loader.load(Audio474379_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify the service that the playlist has loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty path fails at once with ERROR_SAVING and an error
     * broadcast, without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path,null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a CANCEL arriving during the save marks this save loader
        // as cancelled; onDestroy, by contrast, leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(Audio474379_PlaylistManager.this, path);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(path);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path,null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Stops any current load, unless saving, and any current expansion.
     */
    @Override
    public void onDestroy() {
        // Stop any current load, unless we're saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The cancelled state is written straight into the loader, the same way onStartCommand
            // does it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stop any current expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action string; any other action, including a queued CANCEL, matches no
        // branch and does nothing.
        Playlist playlist;
        String action;

        if (intent != null) {
            action = intent.getAction();
            if ("com.syriVan.Audio474379.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fn = intent.getStringExtra("com.syriVan.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE_MILLISECS extra, files older than one day count as stale.
                long thresholdMillisecs = intent.getLongExtra("com.syriVan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty path is a loading error.
                if (fn == null || "".equals(fn)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fn,null);
                    return;
                }

                playlist = loadPlaylist(fn, thresholdMillisecs);
                // Cancellation is checked after the load returns, and a cancelled expander left
                // over from an earlier EXPAND also makes this load count as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fn,null);
                } else {
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist == null) {
                        // The status sent here tells receivers why no playlist was loaded.
                        Intent newIntent = new Intent();
                        newIntent.setAction(
                                getActionPrefix() +
                                "broadcast.PLAYLIST_NOT_LOADED" );
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.syriVan.PlaylistManager.extra.STATUS", status.name());
                        newIntent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", fn);
                        broadcastManager.sendBroadcast(newIntent);
                    } else {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(
                                            getActionPrefix() +
                                            "broadcast.PLAYLIST_LOADED" );
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load; a failed
                            // load keeps the previous one.
                            currentPlaylist = playlist;
                            newIntent.putExtra("com.syriVan.PlaylistManager.extra.FILENAME", fn);
                            newIntent.putExtra("com.syriVan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                }
                return;
            }
            if ("com.syriVan.Audio474379.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename;
                // Expansion works on whatever LOAD or setCurrentPlaylist last stored; with none,
                // the intent fails as ERROR_EXPANDING.
                playlist = currentPlaylist; // Get playlist and check it is valid.
                Playlist expandedPlaylist = null;
                boolean andSave = false;
                if (playlist != null) {
                    // Get the info needed to expand the playlist from the intent.
                    int filesResId, titlesResId, descriptionsResId, typesResId;
                    // Each resource id defaults to 0, so callers must supply all four for
                    // getStringArray to find the arrays.
                    filesResId = intent.getIntExtra("com.syriVan.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.syriVan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.syriVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.syriVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.syriVan.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null filename does not, in which
                    // case savePlaylist later reports ERROR_SAVING.
                    andSave = ("".equals(filename) ? false : intent.getBooleanExtra("com.syriVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // If not cancelled, try to expand the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander is stored in a field so that onStartCommand and
                            // onDestroy can cancel it from the main thread.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Get the arrays from the resources and create the new playlist
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(typesResId);
                                // Copy the attributes not passed in the constructor to the expander.
                                expander.url = playlist.url;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                // Now expand the playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).getPlaylist();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }

                // The expander's own cancelled state is checked here, not the cancelled flag,
                // which was already tested before expansion began.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlist.id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Pass the expanded playlist to the AudioService.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(
                                        getActionPrefix() +
                                        "broadcast.PLAYLIST_EXPANDED" );
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = expandedPlaylist;
                        newIntent.putExtra("com.syriVan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    // If requested to do so, save the expanded playlist to a file.
                    if (andSave) {
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED does not stay as the final stored status.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when no expanded playlist was produced, for example when
                    // getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlist.id);
                }
                return;
            }
            if ("com.syriVan.Audio474379.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist or
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename;
                playlist = currentPlaylist;
                filename = intent.getStringExtra("com.syriVan.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise the stored name is turned
     * back into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.syriVan.Audio474379.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Overridden to handle cancel requests.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check to see if a CANCEL action has been sent.
        if (intent != null && "com.syriVan.Audio474379.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Update the internal flag and stop the loader if it's running.
            cancelled = true;
            // Called on the main thread while onHandleIntent may be busy on the worker thread, so
            // the volatile fields let the running load or expansion see the cancel.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Stop the expander if it's running.
            if (expander != null) {
                expander.cancel();
            }
            // Stop the service.
            stopSelf();
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

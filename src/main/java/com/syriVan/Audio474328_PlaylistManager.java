/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome to in-app receivers through local broadcasts. onHandleIntent dispatches on
 * the action: a load goes through loadPlaylist, an expand builds a playlist from four string-array
 * resources plus the current playlist's metadata, and a save goes through savePlaylist. Every
 * status change is kept in a field and also committed to shared preferences, so the static
 * getStatus helpers can read it without the service instance. The static currentPlaylist is shared
 * with callers, and cancellation is handled in onStartCommand by setting flags that the worker
 * checks between steps.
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

public class Audio474328_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read from onDestroy and broadcastError; volatile so the
	 * main thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel a task that is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask = null;
	private volatile Playlist.PlaylistExpander expandTask = null;
	/**
	 * Only a cancel intent sets this, and nothing in this class sets it back to false, so later
	 * load or expand requests handled by the same instance see it as true.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Static, so it outlives each service instance; the notify methods and setCurrentPlaylist
	 * write it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Used as the prefix for action and broadcast names; extras use their own, shorter prefix.
	 */
	public static String getPrefix() {
		return "com.syriVan.Audio474328.PlaylistManager.";
	}
	
	private static final String PREFS_NAME = "com.syriVan.Audio474328.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	/**
	 * Holds the same string as EXTRA_BROADCAST_FILENAME, so a request and its broadcast share one
	 * key.
	 */
	private static final String EXTRA_FILENAME = "com.syriVan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.syriVan.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.syriVan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.syriVan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syriVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syriVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syriVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_BROADCAST_PLAYLIST_ID = "com.syriVan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_BROADCAST_FILENAME = "com.syriVan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_BROADCAST_STATUS = "com.syriVan.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	public Audio474328_PlaylistManager() {
		super("Audio474328_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any onHandleIntent or broadcast call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	stopLoader();
    	stopExpander();
    	super.onDestroy();
    }

    /**
     * savePlaylist reuses loadTask as the writer and sets SAVING first, so a save in progress is
     * not marked cancelled.
     */
    private void stopLoader() {
		if (status != PlaylistStatus.SAVING)
			if (loadTask != null)
				if (loadTask.isRunning() || loadTask.isPending())
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    private void stopExpander() {
		if (expandTask != null)
    		if (expandTask.isRunning() || expandTask.isPending())
    			expandTask.cancel();
    }
    
	/**
	 * An {@link IntentService} must always have a constructor that calls {@link android.app.IntentService#IntentService(String)} with a
	 * name for the worker thread, and a default constructor, and override {@link #onHandleIntent(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fn = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age is one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A null or empty name fails at once with ERROR_LOADING, before any loader is created.
			if (fn == null || "".equals(fn)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fn, null);
				return;
			}
			Playlist playlist = loadPlaylist(fn, maxAgeMillisecs);
			// Checked after loading, because a cancel intent can arrive while loadPlaylist runs;
			// an expandTask left cancelled by an earlier expand also makes this load report
			// cancellation.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fn, null);
				return;
			}
			if (playlist != null) {
				notifyPlaylistLoaded(playlist, fn);
			}
			else {
				// The status sent here is whatever loadPlaylist last set, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, fn);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			final Playlist current = getCurrentPlaylist();
			// Captured before expansion so that the error broadcasts below can still name the
			// playlist.
			final String playlistId = current != null ? current.id : null;
			if (current != null) {
				// A missing resource extra gives 0, which is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fn =intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string turns saving off here; a null name passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fn)
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;
						
				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the expansion work entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else if (current != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander gets the current playlist's id and name, and the next lines
						// copy its author, url, description and image URL, so the expanded
						// playlist keeps that metadata.
						expandTask = new Playlist.PlaylistExpander(current.id, current.name);
						if (expandTask != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expandTask.author = current.author;
							expandTask.url = current.url;
							expandTask.description = current.description;
							expandTask.imageUrl = current.imageUrl;
							playlist = expandTask.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}
				
				// Catches a cancel that came while expand was running, even if it still returned a
				// playlist.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; the broadcast then replaces currentPlaylist with
					// the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
						notifyPlaylistExpanded(playlist);
					
					// Runs only after the expanded broadcast has gone out, so receivers learn of
					// the expansion before the save's own broadcasts.
					if (saveAfterExpanding)
						savePlaylist(playlist, fn);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
			// ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// nothing to do here; handled in onStartCommand
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        // Cancel is handled here because onStartCommand runs on the main thread straight away,
        // whereas onHandleIntent would only see the cancel intent after the queued work had
        // finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
       		cancelled = true;
        	if (loadTask != null)
        		loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (expandTask != null)
        		expandTask.cancel();
        	stopSelf();
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
	
    private void notifyPlaylistLoaded(Playlist playlist, String fn) {
		if (playlist != null) {
			// inform activities of new playlist
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that calls getCurrentPlaylist sees the new
			// playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, fn);
			broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
    }
    
    private void notifyPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			// inform activities of new playlist
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
    }

	/**
	 * Returns null when the file is missing, the loader fails or is cancelled, or the file is
	 * stale; status tells which of these happened.
	 */
	private Playlist loadPlaylist(final String fn, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null)
			try {
				final long timeStart = System.currentTimeMillis();
				loadTask.open(this, fn);
				if (loadTask.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loadTask.isCancelled() || loadTask.hasFailed())
					return playlist;
				// The timestamp is read from the loader after open. For example, with a one-day
				// limit of 86,400,000 ms and a file stamped 90,000,000 ms before timeStart, the
				// age exceeds the limit and the result is STALE; a timestamp later than timeStart
				// gives a negative age, which is also treated as stale.
				final long playlistAge = timeStart - loadTask.timestamp;
				if (maxAgeMillisecs > 0
						&& (playlistAge < 0
								|| playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// Reached only for an accepted age, or for any age when maxAgeMillisecs is 0 or
				// less.
				playlist = loadTask.load(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fn) {
		if (playlist == null || fn == null || "".equals(fn)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces loadTask with a loader wrapping the playlist; the SAVING status set just before
		// keeps stopLoader from cancelling it.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null)
			return;
		try {
			loadTask.save(this, fn);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fn);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		}
	}

	private void broadcastPlaylistSaved(String fn) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, fn);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fn, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The failure reason travels as the status name, so receivers can tell a cancel from an
		// error.
		broadcastIntent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
		if (fn != null)
			broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, fn);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Written with commit, which is synchronous, so a getStatus call made after this returns
		// sees the new value.
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences == null)
			return;

		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
		if (prefsEditor != null) {
			prefsEditor.putString(key, status.name());
			prefsEditor.commit();
		}
	}

	/**
	 * Falls back to UNKNOWN when the preferences are unavailable or no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences == null)
			return status;
		final String key = KEY_STATUS;
		return sharedPreferences.contains(key) ? PlaylistStatus.valueOf(
				sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()))
				: status;
	}

	static Intent createLoadIntent(Context context, String fn) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio474328_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fn);
		// A maximum age of 0 turns the staleness check off, so any file that opens is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio474328_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These checks read the stored status rather than the field, so they work from any component
	 * without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}

/*
 * Runs playlist work on an IntentService worker thread, one request at a time: LOAD reads a stored
 * playlist and checks its age, EXPAND builds a full playlist from string-array resources, and SAVE
 * writes the current playlist to a file. Each outcome goes out as a local broadcast, and each
 * status change is also written to shared preferences so the static helpers can read it. EXPAND
 * and SAVE act on the static currentPlaylist, so a successful LOAD or a setCurrentPlaylist call
 * must come first. CANCEL is handled on the main thread in onStartCommand, which flags the loader
 * and expander that the worker checks after each step.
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

public class Audio474370_PlaylistManager extends IntentService {
	/**
	 * Shared with getStatus, which reads this same preferences file from other components, so the
	 * two must stay in step.
	 */
	private static final String PREFS_NAME = "com.syriVan.Audio474370.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these objects on the main thread while
	 * the worker is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives the service instance, which an IntentService stops once its
	 * queue is empty; later EXPAND and SAVE requests start from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by CANCEL and never cleared in this instance, so later LOAD or EXPAND requests in the
	 * same instance also report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the stale check in loadPlaylist, because that check needs
	 * maxAgeMillis > 0; a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Action.LOAD, null, context, Audio474370_PlaylistManager.class);
		intent.putExtra(Extra.FILENAME, filename);
		intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static class Extra {
		static final String FILENAME = "com.syriVan.PlaylistManager.extra.FILENAME";
		static final String PLAYLIST_ID = "com.syriVan.PlaylistManager.extra.PLAYLIST_ID";
		static final String STATUS = "com.syriVan.PlaylistManager.extra.STATUS";
		static final String MAX_AGE_MILLISECS = "com.syriVan.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String FILES_RES_ID = "com.syriVan.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.syriVan.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.syriVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.syriVan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = "com.syriVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	private static class Action {
		static final String LOAD = "com.syriVan.Audio474370.PlaylistManager.action.LOAD";
		static final String EXPAND = "com.syriVan.Audio474370.PlaylistManager.action.EXPAND";
		static final String SAVE = "com.syriVan.Audio474370.PlaylistManager.action.SAVE";
		static final String CANCEL = "com.syriVan.Audio474370.PlaylistManager.action.CANCEL";
	}

	/**
	 * Each action begins with the text returned by getBroadcastPrefix.
	 */
	private static class Broadcast {
		static final String PLAYLIST_LOADED = "com.syriVan.Audio474370.PlaylistManager.broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = "com.syriVan.Audio474370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = "com.syriVan.Audio474370.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = "com.syriVan.Audio474370.PlaylistManager.broadcast.PLAYLIST_SAVED";
		static final String ERROR = "com.syriVan.Audio474370.PlaylistManager.broadcast.ERROR";
	}

	public Audio474370_PlaylistManager() {
		super("Audio474370_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Action.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extra.FILENAME);
				// The one-day default applies only when the intent carries no age extra.
				final long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// The error broadcast leaves out the filename when it is null, but keeps an empty
				// string.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading, so a playlist that loaded fully is still
				// dropped and currentPlaylist is not changed, although loadPlaylist has already
				// passed it to AudioService.
				if (cancelled
				|| ((loader != null) && loader.isCancelled())
				|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(Broadcast.PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set only on success, so a failed or stale load leaves the earlier
						// playlist in place.
						currentPlaylist = playlist;
						loadedIntent.putExtra(Extra.FILENAME, filename);
						loadedIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(Extra.STATUS, status.name());
					notLoadedIntent.putExtra(Extra.FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
			} else if (Action.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A null value here means no LOAD has succeeded and setCurrentPlaylist has not
				// been called.
				final Playlist flatPlaylist = currentPlaylist;
				if (flatPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String flatPlaylistId = flatPlaylist.id;
				// A missing extra gives id 0, and Resources.getStringArray throws
				// NotFoundException for that id; nothing here catches it.
				final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Extra.FILENAME);
				// A null filename passes the empty-string test, since "".equals(null) is false, so
				// with the flag set savePlaylist still runs and rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename) == false
					&& intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false));
				Resources res;
				Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, flatPlaylistId);
					return;
				} else if ((flatPlaylist != null)
					&& ((res = getResources()) != null)) {
					// The expander copies the flat playlist's id, name and metadata, so the
					// expanded playlist keeps the same id in broadcasts.
					expander = new Playlist.PlaylistExpander(flatPlaylist.id, flatPlaylist.name);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = flatPlaylist.description;
						expander.author = flatPlaylist.author;
						expander.imageUrl = flatPlaylist.imageUrl;
						expander.url = flatPlaylist.url;
						playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
				// the expander may have been cancelled while it was running
				if (((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, flatPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the flat one, so a later SAVE writes the
						// expanded form.
						currentPlaylist = playlist;
						expandedIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// This save runs in the same request, so the status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, flatPlaylistId);
				}
				return;
			} else if (Action.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Extra.FILENAME);
				// A null currentPlaylist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (Action.CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be set before any request is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still saving is not marked cancelled, so a shutdown does not flag a write in
		// progress; a pending or running expander is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent joins the worker queue, so it can stop
		// work that is already running. The CANCEL intent is still queued by super, and
		// onHandleIntent ignores it.
		if ((intent != null) && (Action.CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
	 * and the age check passes. Any other case returns null and leaves a status that explains why.
	 * If the loader is only cancelled, the status stays LOADING and the caller reports the
	 * cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(Audio474370_PlaylistManager.this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long lastUpdatedMillis = loader.timestamp;
					long ageMillis = now - lastUpdatedMillis;
					// Example: with the one-day default of 86,400,000 ms and a timestamp two days
					// old, the age is 172,800,000, which is above the limit, so the result is
					// STALE. A timestamp in the future gives a negative age and is also STALE.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist playlist = loader.load(Audio474370_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaced with a saving loader so that onDestroy sees it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Audio474370_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each change updates both the field and the stored preference, so in-process readers and
	 * getStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(Broadcast.PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(Extra.FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Broadcast.ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set the failure status before calling this.
		errorIntent.putExtra(Extra.STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Extra.FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	// persisted so that other components can query the status across processes
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = Audio474370_PlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// to its next step.
				editor.commit();
			}
		}
	}

	/**
	 * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio474370_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio474370_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio474370_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components supply the playlist that EXPAND and SAVE work on, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * This prefix matches the Action and Broadcast names, but the Extra keys use
	 * "com.syriVan.PlaylistManager." instead.
	 */
	public static String getBroadcastPrefix() {
		return "com.syriVan.Audio474370.PlaylistManager.";
	}
}

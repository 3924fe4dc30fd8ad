/*
 * Runs the app's audio cache as an Android service: it holds the current AudioCacheMap of items
 * keyed by URI, starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services with intents, and handles their local broadcasts to update item status, the
 * pending-download set and the foreground notification. Results go back out as local broadcasts,
 * and each item status change also stamps lastChangeTime. A save runs only when a change is newer
 * than the last successful save. Named maps are kept in a static registry, so a map can be found
 * by cache name after it is swapped out or the service field is cleared. onCreate must run first,
 * because it obtains the broadcast manager and registers the four receivers.
 */
package com.syriVan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers use this as the CacheApi, through a bound service or through onStartCommand actions.
 * Each accessor works on whichever map cacheMap holds at that moment and returns a default (false,
 * "", or an empty item) once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheApi
{
    /**
     * Obtained in onCreate. Every inbound receiver and every outbound broadcast uses it, so no
     * broadcast method may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered. onCreate registers a receiver only when its
     * field is null, and onDestroy unregisters it and nulls it again, so a receiver is never
     * registered twice.
     */
    private FileDownloaderReceiver  downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, this listener is told of each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private StatusListener listener;

    /**
     * Given to every map this service creates or adopts. It turns a map's delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path that could not be
     * removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDelete(String fromUri, String toPath, boolean success)
        {
            if(success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * The map all item calls act on. switchToCache and the merge-and-delete load replace it, and
     * onDestroy sets it to null, which is why each public method checks for null first.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * An empty name means no named cache is selected: selectCache then merges the in-memory items
     * into the chosen cache, and saveIfChanged saves nothing. The name also tags each download so
     * the receivers can tell whether a result belongs to this cache.
     */
    private String currentCacheName = "";


    // the following relate to starting AudioCacheSaver
    // and AudioCacheLoader as needed
    private String savingFilename;
    /**
     * Like savingFilename, holds the name of the load in flight, or "" when idle. startLoader
     * skips a request for the name already loading, so repeat requests made before the loader
     * reports back are dropped. The loader receiver clears it on each outcome for that name.
     */
    private String loadingFilename;
    /**
     * A load waiting on the current save. The saver receiver starts it after SAVED, CANCELLED or
     * ERROR, and then clears it.
     */
    private String queuedLoadName = "";
    /**
     * Set only from saveStartTime when a save succeeds. isChangedSinceSave compares it with
     * lastChangeTime.
     */
    private long   lastSaveTime;
    /**
     * Stamped on each item status change and after a cache is loaded or merged. For example, a
     * change at 2000 after a save that started at 1500 makes isChangedSinceSave true.
     */
    private long   lastChangeTime;
    /** When the running save started; a change after it is not in that save. */
    private long   saveStartTime;


    private NotificationManager notificationManager;
    /**
     * Built once and reused, so startForeground and the progress updates all edit the same
     * notification under one id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The number of downloads that still hold the service in the foreground. Each startDownload
     * that starts a download adds one, and each final outcome for a pending key takes one away.
     * The count is clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int foregroundCount;

    /**
     * Installed as the status listener of every current map. Because it stamps lastChangeTime
     * before broadcasting, any status change makes the next saveIfChanged write the cache.
     */
    private StatusListener statusBroadcaster = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, state);

            if(listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * Every map this service creates gets this size.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel where one is needed, makes sure a map with this service's
     * status listener exists, then registers one receiver per helper service with a filter for
     * exactly the actions that receiver handles.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification needs a channel. This one is low importance, with no
        // badge, lights or vibration, and it is hidden on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                          getString(R.string.audio_manager_notification_channel),
                                          NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map equal to AudioCacheMap.EMPTY is replaced just as a null one is.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

        // Without this hook, status changes would neither be broadcast nor stamp lastChangeTime,
        // so nothing would ever count as changed.
        cacheMap.statusListener = statusBroadcaster;

        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_FILE_DOWNLOADED);
            filter.addAction(ACTION_FILE_DOWNLOADING);
            filter.addAction(ACTION_FILE_PROGRESS);
            filter.addAction(ACTION_FILE_CANCELLED);
            filter.addAction(ACTION_FILE_ERROR);
            // An intent matches a filter only if the filter lists every category the intent
            // carries. The service's own broadcasts add CATEGORY_DEFAULT, so each filter lists it
            // too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_SAVER_SAVED);
            filter.addAction(ACTION_SAVE_CANCELLED);
            filter.addAction(ACTION_SAVE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Empty means no save is in flight, and this is the value the saver receiver
                // resets to after each outcome.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_LOADER_LOADED);
            filter.addAction(ACTION_FILE_NOT_FOUND);
            filter.addAction(ACTION_LOAD_CANCELLED);
            filter.addAction(ACTION_LOAD_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_UPDATER_SAVED);
            filter.addAction(ACTION_UPDATER_CANCELLED);
            filter.addAction(ACTION_UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * The receivers are unregistered first, so no helper result can reach the service while it
     * shuts down. Because savingFilename has just been reset, a changed cache is always saved
     * here, even if a save of the same name was already running. startSaver registers the map in
     * the static registry, so the map stays reachable by name after the field is nulled.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(cacheMap != null)
        {
            // A map can outlive the service in the static registry. Detaching the listeners stops
            // it from calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. Unknown actions, START and SET_ITEM do nothing beyond
     * starting the service. START_NOT_STICKY means the system does not restart the service with a
     * null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals(ACTION_START_CACHE_SERVICE))
        {
            // this action has already started the service
            // and called onCreate so now there is nothing to do
        }
        else if(action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing filename falls back to the current cache name. If both are
            // empty, startSaver ignores the request.
            if((filename == null || filename.length() == 0) && currentCacheName != null &&
               currentCacheName.length() > 0)
                filename = currentCacheName;

            // With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless a change is newer than
            // the last successful save.
            if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChangedSinceSave())
                startSavingCache(filename);
        }
        else if(action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if((filename == null || filename.length() == 0) && currentCacheName != null &&
               currentCacheName.length() > 0)
               filename = currentCacheName;

            // startLoader ignores an empty name and a name that is already loading.
            startLoader(filename);
        }
        else if(action.equals(ACTION_SET_ITEM))
        {
            // nothing to do
        }
        else if(action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent =
                  intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // The boolean result is dropped here. Progress and outcome reach callers only as
            // broadcasts.
            startDownload(fromUri, overWrite, autoPlay, autoplayIntent);
        }
        else if(action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    /**
     * Each call adds one to foregroundCount. Every call uses the same notification id, so repeated
     * downloads update one notification rather than stacking several.
     */
    private void showForegroundNotification(Notification n)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Static, so the registry is shared across service instances and with any code that calls
     * getCache. An empty or null name is ignored, and a null cache removes the entry. The map is
     * created on first use, as a ConcurrentHashMap.
     */
    public static void registerCache(String name, AudioCacheMap cache)
    {
        if(name != null && name.length() > 0)
        {
            if(caches == null)
                caches = new ConcurrentHashMap<>();

            if(caches != null)
            {
                if(cache != null)
                    caches.put(name, cache);
                else
                    caches.remove(name);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String name)
    {
        AudioCacheMap cache = null;
        if(name != null && name.length() > 0)
        {
            if(caches != null)
                cache = caches.get(name);
        }
        return cache;
    }

    /**
     * Records in the private "AudioCacheService" preferences, under the key "notfound_" plus the
     * filename, that a cache file is gone. mergeAndDeleteCache then skips that name. apply writes
     * the value asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                                          Context.MODE_PRIVATE);
            if(sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or a name that was never marked. It reads the same
     * preferences and key that markNotFound writes.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean marked = false;
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                                          Context.MODE_PRIVATE);
            if(sp != null)
                marked = sp.getBoolean("notfound_" + filename, false);
        }
        return marked;
    }

    /**
     * Registers the map under the filename, records the save as in flight, and starts
     * AudioCacheSaver as a foreground service. A second request for the name already saving is
     * dropped until the saver receiver clears savingFilename. For example, two SAVE_CACHE intents
     * for "a" before SAVED arrives start only one save.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if(filename != null && filename.length() > 0 && cache != null)
        {
            if(!filename.equals(savingFilename))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);

                intent.putExtra(EXTRA_FILENAME, filename);

                savingFilename = filename;
                // The start time, not the finish time, becomes lastSaveTime on success. A save
                // started at 1000 with a change at 1500 leaves lastSaveTime at 1000 after SAVED,
                // so the change is still seen as unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader as a plain service for a name that is not empty and not already
     * loading. If the name was queued, the queue entry is cleared, so the load does not run twice.
     */
    final void startLoader(String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            if(!filename.equals(loadingFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);

                loadingFilename = filename;
                startService(intent);
                if(filename.equals(queuedLoadName))
                    queuedLoadName = "";
            }
        }
    }

    private void startSavingCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * When the name is not registered, a new map becomes current at once and is registered before
     * the loader starts; with merge the old map's items go into it. When the name is
     * registered, both listeners are moved onto that map so its events reach this service, and
     * with merge the old map's items go into it.
     */
    private void switchToCache(String filename, boolean merge)
    {
        // The registry decides the branch: a name not registered gets a fresh map plus a load,
        // while a registered name reuses the map already in memory.
        AudioCacheMap cache = getCache(filename);
        if(cache == null)
        {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusBroadcaster;
            if(merge && previous != null)
                cacheMap.mergeFrom(previous);

            // The map is registered before the loader starts, so a later switch to this name finds
            // this map through getCache instead of creating another one.
            registerCache(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusBroadcaster;
            if(merge && cacheMap != null && cache != cacheMap)
                cache.mergeFrom(cacheMap);

            cacheMap = cache;
        }
        // Both branches end with the selected name as current. Later downloads are tagged with it,
        // and later saves write under it.
        currentCacheName = filename;
    }

    /**
     * Saves under the current name only when a change is newer than the last successful save.
     * startSaver ignores an empty current name, so a map with no name is never saved here.
     */
    private void saveIfChanged()
    {
        if(isChangedSinceSave())
        {
            startSaver(currentCacheName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String key, String pathName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, pathName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This load does not set loadingFilename, so it is never deduplicated against normal loads,
     * and normal load outcomes do not affect it. Its result is handled by the merge-and-delete
     * branch of the loader receiver. A name already marked as not found is never requested again.
     */
    public final void mergeAndDeleteCache(String filename)
    {
        // loads the named cache in merge-and-delete mode,
        // unless it is the current cache or was marked as not found
        if(filename.length() > 0)
        {
            if(!isMarkedNotFound(this, filename))
            {
                if(!filename.equals(currentCacheName))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * There are three outcomes. Selecting the current name does nothing. With no current name, the
     * in-memory items are merged into the selected cache. Otherwise the current cache is persisted
     * first and the switch happens without a merge. When cacheMap is null, the code goes straight
     * to a switch without a merge.
     */
    public final void selectCache(String filename)
    {
        if(filename.length() > 0)
        {
            if(cacheMap != null)
            {
                // if it's already the current cache,
                // there is nothing to do
                if(filename.equals(currentCacheName))
                    return;

                if(currentCacheName == null || currentCacheName.length() <= 0)
                {
                    // there is no current cache name, so the items
                    // already in memory are merged into the selected cache
                    switchToCache(filename, true);
                    return;
                }

                // persist the current cache before switching
                persistCurrent();
            }

            // this will also call the loader if the
            // cache isn't already in memory
            switchToCache(filename, false);
        }
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory()
    {
        String pathname = "";
        if(cacheMap != null)
            pathname = cacheMap.getDirectory();
        return pathname;
    }

    /**
     * startSaver also registers the map, but the explicit registration keeps the map retrievable
     * by name even when startSaver skips because a save of the same name is already running.
     */
    private void persistCurrent()
    {
        registerCache(currentCacheName, cacheMap);
        startSavingCache(currentCacheName);
    }

    /**
     * For example, lastChangeTime 2000 against lastSaveTime 1500 gives true. Equal times give
     * false, so with no change since the last save nothing is written.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns false for a null key and while the set is null.
     */
    final boolean isPendingDownload(String key)
    {
        return (pendingDownloads != null) && (key != null) &&
                pendingDownloads.contains(key);
    }

    /**
     * Holds the keys of downloads started or reported as downloading that have had no final
     * outcome yet. The set is set back to null whenever its last key is removed.
     */
    private Set<String> pendingDownloads;

    /**
     * The builder is created lazily on first use, with the download title, an ongoing flag and
     * alert-once, so each progress update replaces the notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a key that is already present has no effect.
     */
    private void addPendingDownload(String key)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Returns true when the key is already pending, when a stored item's file already exists, or
     * when a download was started. It returns false when there is no map, the URI is empty, or
     * there is no network. Only the started-download path raises foregroundCount and adds the key
     * to the pending set.
     */
    public final boolean startDownload(String uri, boolean overwrite,
                        boolean autoplay, PendingIntent autoplayIntent)
    {
        if(isPendingDownload(uri))
        {// if the download is already pending, we can return true immediately
            return true;
        }

        boolean result = false;
        if(cacheMap != null && uri != null && uri.length() > 0)
        {
            // With overwrite, the existing-file check is skipped and the download always starts.
            if(!overwrite && cacheMap.isStored(uri))
            {
                // this cache knows about the file;
                // if it's downloaded, then return true
                String existingPath = cacheMap.getItemPath(uri);
                File f = new File(existingPath);
                // The file is present, so the item is marked READY and ALREADY_IN_CACHE is
                // broadcast. No download starts, and foregroundCount does not change.
                if(f.exists())
                {
                    cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, existingPath);
                    return true;
                }
            }

            // Without a network, the method returns false and leaves the item's status and the
            // foreground state untouched.
            if(DeviceState.isNetworkAvailable())
            {
                // startForeground shows the download notification at once;
                // the receivers remove it when the count of active
                // downloads drops to zero
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cacheMap.setItemStatus(uri, CacheItem.CacheState.QUEUED);

                String localPath;
                // The cache directory is created before the item path is made. The return value of
                // mkdirs is not checked.
                File dest = new File(cacheMap.getDirectory());
                dest.mkdirs();
                localPath = cacheMap.createItemPath(uri);
                cacheMap.setItemPath(uri, localPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, uri);
                // The path is read back from the map after setItemPath, so the downloader writes
                // to exactly the path the map records.
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current cache name. If the user switches caches
                // before the download finishes, the receiver sees a different name and hands the
                // result to AudioCacheUpdater instead.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);

                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if(autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                                                  unacceptable);
                startService(intent);
                result = true;
                // The key is added after the service is started. The DOWNLOADING broadcast adds it
                // again, which has no effect on the set.
                addPendingDownload(uri);
            }
        }
        return result;
    }

    /**
     * A cancel is sent only for an item that is QUEUED or DOWNLOADING. The downloader's CANCELLED
     * broadcast then updates the status and releases the foreground count.
     */
    public final void cancelDownload(String key)
    {
        if(cacheMap != null && key!= null && key.length() > 0)
        {
            CacheItem.CacheState state = cacheMap.getItemStatus(key);
            if(state == CacheItem.CacheState.QUEUED ||
               state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent(ACTION_CANCELLATION, null,
                                           getApplicationContext(),
                                           FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);
                startService(intent);
            }
        }
    }

    /**
     * This and the setters below do nothing while there is no map.
     */
    public final void setItemDownloaded(String key, boolean downloaded)
    {
        if(cacheMap != null)
            cacheMap.setItemDownloaded(key, downloaded);
    }

    public final void setItemStatus(String key, CacheItem.CacheState status)
    {
        if(cacheMap != null)
            cacheMap.setItemStatus(key, status);
    }

    public final void setItemStatusAt(String key, int position,
            CacheItem.CacheState status)
    {
        if(cacheMap != null)
            cacheMap.setItemStatusAt(key, position, status);
    }

    public final void setItemPosition(String key, int position)
    {
        if(cacheMap != null)
            cacheMap.setItemPosition(key, position);
    }

    /**
     * Returns CacheItem.empty() when there is no map, so callers get an item rather than null.
     */
    public final CacheItem getItem(String key)
    {
        CacheItem item;
        if(cacheMap != null)
            item = cacheMap.getItem(key);
        else
            item = CacheItem.empty();
        return item;
    }

    /**
     * Returns false when there is no map.
     */
    public final boolean hasItem(String key)
    {
        boolean result = false;
        if(cacheMap != null)
            result = cacheMap.hasItem(key);
        return result;
    }

    /**
     * Returns false when there is no map.
     */
    public final boolean isItemStored(String key)
    {
        boolean result = false;
        if(cacheMap != null)
            result = cacheMap.isStored(key);
        return result;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getItemPath(String key)
    {
        String result = "";
        if(cacheMap != null)
            result = cacheMap.getItemPath(key);
        return result;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getItemFileName(String key)
    {
        String result = "";
        if(cacheMap != null)
            result = cacheMap.getItemFileName(key);
        return result;
    }

    /**
     * A plain download: no overwrite and no autoplay.
     */
    public final boolean downloadItem(String uri)
    {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true whenever a network is available and the item is stored, whether or not its file
     * exists. It returns false for an empty key, no map, no network, or an item that is not
     * stored. When the file exists, the actual delete runs asynchronously, and its result arrives
     * as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String key)
    {
        boolean result = false;
        if(cacheMap != null && key != null && key.length() > 0)
        {
            if(DeviceState.isNetworkAvailable())
            {
                if(cacheMap.isStored(key))
                {
                    final String path = cacheMap.getItemPath(key);
                    if(path != null && path.length() > 0)
                    {
                        File f = new File(path);
                        if(f.exists())
                        {
                            // On success, the callback clears the downloaded flag, sets the item
                            // back to READY and broadcasts DELETED. On failure, it broadcasts an
                            // error message naming the path.
                            FileDeleteTask delTask = new FileDeleteTask(
                                                   new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public final void onResult(boolean deleted)
                                    {
                                        if(deleted)
                                        {// set the flag according to the deletion
                                         // result
                                            cacheMap.setItemDownloaded(key, false);

                                            cacheMap.setItemStatus(key,
                                            CacheItem.CacheState.READY);

                                            // this sends the DELETED broadcast
                                            broadcastDeleted(key, path);
                                        }
                                        else
                                        {
                                            broadcastErrorMessage(key, getString(
                                            R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                            );
                            delTask.execute(path);
                        }
                        else
                        {// if the item is in the local cache but there
                         // is no local file, then just set its status for absent
                         // before returning true
                            cacheMap.setItemDownloaded(key, false);
                            cacheMap.setItemStatus(key,
                                    CacheItem.CacheState.READY);
                        }
                    }
                    // in this case, even though the file didn't exist,
                    // return true to reflect the normal condition
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The status travels as its enum constant name, so receivers turn it back with valueOf.
     */
    final void broadcastStatusChange(String key, CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, for failures with no details.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this names the item in EXTRA_FILE and puts the text in
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String uri, final String message)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been adopted, including a merge-and-delete load.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, and names the cache file.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the current map when it was tagged
     * with the current cache name, or when the current map already has the item. A DOWNLOADED
     * result tagged with another cache is also passed to AudioCacheUpdater, so the named cache
     * records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // This is true only for a non-null tag equal to the current name. For example, a tag
            // "a" while "a" is current gives true, and a missing tag gives false.
            boolean receivedForCurrent =
                (cacheFilename != null) && cacheFilename.equals(AudioCacheService.this.currentCacheName);

            if(ACTION_FILE_DOWNLOADING.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(receivedForCurrent || cacheMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The key is added here as well, so a download reported by the downloader
                        // counts as pending even if startDownload did not add it.
                        addPendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // This is a separate if rather than else-if, but DOWNLOADING never equals DOWNLOADED,
            // so at most one block handles each action.
            if(ACTION_FILE_DOWNLOADED.equals(action))
            {
                // mark the item as downloaded and, if the broadcast
                // names another cache, have AudioCacheUpdater update that cache
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(receivedForCurrent || cacheMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The item is flagged as downloaded before its status changes, so the
                        // status-change listeners already see the flag set.
                        cacheMap.setItemDownloaded(fromUri, true);
                        cacheMap.setItemStatus(fromUri,
                                CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay =
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        // Autoplay fires only when the broadcast asked for it and carries a
                        // PendingIntent. A cancelled PendingIntent is ignored.
                        if(autoplay)
                        {
                            final PendingIntent autoplayIntent =
                                     intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if(autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent .send();
                                }
                                catch(PendingIntent.CanceledException ignored)
                                {}
                            }
                        }

                        // releaseForeground is read before the key leaves pendingDownloads,
                        // because isPendingDownload is false afterwards. The count then drops once
                        // for this download. A later updater SAVED for the same key finds it no
                        // longer pending and does not drop the count again.
                        boolean releaseForeground = receivedForCurrent || isPendingDownload(fromUri);
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast before the foreground count drops, so listeners
                        // hear of the download before the notification goes and the save is
                        // triggered.
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if(releaseForeground)
                        {
                            foregroundCount--;
                            if(foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Here the result belongs to another cache. This runs even when the block
                    // above also updated the current map because that map had the item.
                    if(!receivedForCurrent)
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // All three values are needed for the updater to find and update the other
                        // cache. Otherwise nothing is sent, and the pending key waits for another
                        // outcome.
                        if(cacheFilename != null && !cacheFilename.isEmpty() &&
                           fromUri != null && !fromUri.isEmpty() &&
                           toPath != null && !toPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent(ACTION_SET_DOWNLOADED, null,
                                                getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the downloader broadcast are copied first, including
                            // autoplay and its PendingIntent, which AudioCacheUpdaterReceiver
                            // reads back. The puts below then set the cache name, key and path
                            // explicitly, and turn autoplay off where the block above played.
                            if(intent != null)
                                updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            if(cacheMap.hasItem(fromUri))
                                updaterIntent.putExtra(EXTRA_AUTOPLAY, false);

                            // The updater is started as a foreground service. Its SAVED, CANCELLED
                            // or ERROR broadcast is handled by AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if(ACTION_FILE_PROGRESS.equals(action))
            {
                // Progress only updates the notification. It shows the file name and bytes done
                // out of the total, and it does not change the item's status.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(receivedForCurrent || cacheMap.hasItem(fromUri))
                    {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        String filename = "";
                        if(path != null)
                        {
                            filename = path;
                            // Takes the last path segment, falling back to a backslash separator.
                            // For example, "/data/c/song.mp3" gives "song.mp3", and a path with
                            // neither separator is shown whole.
                            int n = path.lastIndexOf('/');
                            if(n < 0)
                                n = path.lastIndexOf('\\');

                            if(n >= 0)
                                filename = path.substring(n + 1);
                        }

                        Notification notification =
                             getNotificationBuilder().setContentText(filename)
                             .setProgress((int)total, (int)progress, false).build();
                        // This uses the same id as startForeground, so it updates the foreground
                        // notification rather than posting a second one.
                        notificationManager.notify(R.id.audio_download_notification,
                                                   notification);
                    }
                }
            }
            else if(ACTION_FILE_CANCELLED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(receivedForCurrent || cacheMap.hasItem(fromUri))
                    {
                        // set the status of the cancelled download as CANCELLED instead of ERROR
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Same release rule as for DOWNLOADED: the count drops only when the
                        // result is for the current cache or the key was still pending.
                        boolean releaseForeground = receivedForCurrent || isPendingDownload(fromUri);
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if(releaseForeground)
                        {
                            foregroundCount--;
                            if(foregroundCount <= 0)
                            {// the foreground service can end now
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if(ACTION_FILE_ERROR.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(receivedForCurrent || cacheMap.hasItem(fromUri))
                    {
                        // ERROR is set before the error broadcast goes out, so a listener that
                        // reads the item sees the new status.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A downloader message is passed on in EXTRA_FILE. Without one, the
                        // generic error broadcast is sent.
                        if(message != null && message.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, message);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();

                        // Same release rule as for the other final outcomes, so a failed download
                        // also frees the foreground slot it took.
                        boolean releaseForeground = receivedForCurrent || isPendingDownload(fromUri);
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if(releaseForeground)
                        {
                            foregroundCount--;
                            if(foregroundCount <= 0)
                            {// the foreground service can end now
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes. Only a result whose filename matches the save in flight is
     * used, and a result for any other name is ignored. Each matching outcome clears
     * savingFilename before starting a queued load, so a save of the same name can start again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(ACTION_SAVER_SAVED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename))
                {
                    // lastSaveTime is set only on success, to the time the save started. After a
                    // cancelled or failed save, or a change during it, isChangedSinceSave stays
                    // true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    // SAVED goes out after lastSaveTime is updated, so a listener that checks for
                    // changes sees the save as done.
                    broadcastSaved(filename);
                    savingFilename = "";
                    // A load waiting on this save starts now. startLoader itself clears the queue
                    // when the names match.
                    if(queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if(ACTION_SAVE_CANCELLED.equals(action))
            {
                // A cancelled save leaves lastSaveTime unchanged, so the changes count as unsaved
                // and the next saveIfChanged retries.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if(ACTION_SAVE_ERROR.equals(action))
            {
                // As with a cancel, lastSaveTime is left unchanged, so a later saveIfChanged tries
                // again.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if(queuedLoadName != null && queuedLoadName.length() > 0)
                    {
                        startLoader(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. A merge-and-delete load is handled by its flag, while a
     * normal load is matched against the current cache name or the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(ACTION_LOADER_LOADED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A normal LOADED broadcast for a name other than the current cache only ends that
                // load. Merge-and-delete loads never set loadingFilename, so it is left as is for
                // them.
                if(filename != null && filename.length() > 0)
                {
                    if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    {
                        // in this mode, the cache just loaded takes in the current
                        // items and becomes the current cache under the current name;
                        // its own file is deleted and its name marked as not found
                        if(filename != null && filename.length() > 0 &&
                           !filename.equals(currentCacheName))
                        {
                            // Nothing happens unless a map is registered under the loaded name.
                            AudioCacheMap cache = getCache(filename);
                            if(cache != null)
                            {
                                if(cache != null)
                                {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusBroadcaster;

                                    // The current items go into the loaded map, which then becomes
                                    // current. A merge from a map into itself is avoided.
                                    if(cache != cacheMap && cacheMap != null)
                                        cache.mergeFrom(cacheMap);

                                    cacheMap = cache;
                                    // The adopted map is registered under the current name, so
                                    // later lookups and saves by that name find it.
                                    registerCache(currentCacheName, cacheMap);
                                }
                                // getFileStreamPath gives the path of the named file in the app's
                                // private files directory. The delete runs asynchronously, and its
                                // result is ignored.
                                File f = getFileStreamPath(filename);
                                if(f.exists())
                                {
                                    FileDeleteTask delTask =
                                            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onResult(boolean result)
                                        {
                                        }
                                    });

                                    delTask.execute(f.getAbsolutePath());
                                }
                                // The name is marked as not found, so mergeAndDeleteCache will not
                                // request this file again.
                                markNotFound(AudioCacheService.this, filename);
                                // The old name is removed from the registry, so getCache no longer
                                // returns the merged map under that name.
                                if(filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);

                                // Marks the merged map as changed, so the next saveIfChanged
                                // writes it under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if(filename.equals(currentCacheName))
                    {
                        // switch to (load) the cache just loaded and mark it as current
                        // with merge set to true
                        switchToCache(filename, true);
                        if(filename.equals(queuedLoadName))
                            queuedLoadName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if(filename.equals(loadingFilename))
                        loadingFilename = "";
                }
            }
            else if(ACTION_LOAD_CANCELLED.equals(action))
            {
                // A cancel counts only for the load in flight.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if(ACTION_FILE_NOT_FOUND.equals(action))
            {
                // In merge-and-delete mode a missing file is marked, so it is never requested
                // again. In normal mode, an error is broadcast only for the load in flight.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if(filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if(ACTION_LOAD_ERROR.equals(action))
            {
                // Errors from merge-and-delete loads are ignored. A normal load error is reported
                // only for the load in flight.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    if(filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Tells listeners that a download has begun, with the destination path.
     */
    private void broadcastDownloading(String key, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Names the cache file that the saver wrote.
     */
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads tagged with another cache name. These
     * complete the pending-download and foreground bookkeeping that the downloader receiver left
     * for keys the current map did not have.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(ACTION_UPDATER_SAVED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // autoplay if requested
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The updater intent was built from the downloader's extras, so autoplay and
                    // its PendingIntent come back here. The flag is false when the downloader
                    // receiver has already played the item.
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ignored)
                            {}
                        }
                    }

                    // For example: a download tagged with cache "b" finishes while "a" is current
                    // and "a" lacks the item. The downloader receiver changed nothing, so the key
                    // is still pending, and the release happens here, once. A key released earlier
                    // only gets the DOWNLOADED broadcast.
                    if(isPendingDownload(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if(foregroundCount <= 0)
                        {// the foreground service can stop now
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if(ACTION_UPDATER_CANCELLED.equals(action))
            {
                // A cancelled update frees the foreground slot only if the key is still pending,
                // so a key released earlier is not counted down twice.
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0 && isPendingDownload(key))
                {// the update of the other cache was cancelled;
                 // the download is no longer pending
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if(foregroundCount <= 0)
                    {// the foreground service can stop now
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if(ACTION_UPDATER_ERROR.equals(action))
            {
                // Same rule as for a cancel: the count drops only for a key that is still pending.
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0 && isPendingDownload(key))
                {// the update of the other cache failed;
                 // the download is no longer pending
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if(foregroundCount <= 0)
                    {// the foreground service can stop now
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // static fields

    private static Map<String, AudioCacheMap> caches;

    // constants

    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Extra keys shared with the helper services and with callers. Senders and receivers must use
     * the same constants.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.syriVan.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ERROR_MESSAGE        = "com.syriVan.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME             = "com.syriVan.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED      = "com.syriVan.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI             = "com.syriVan.extra.FROM_URI";
    public static final String EXTRA_TO_PATH              = "com.syriVan.extra.TO_PATH";
    public static final String EXTRA_PATH                 = "com.syriVan.extra.PATH";
    public static final String EXTRA_STATUS               = "com.syriVan.extra.STATUS";
    public static final String EXTRA_FILE                 = "com.syriVan.extra.FILE";
    public static final String EXTRA_KEY                  = "com.syriVan.extra.KEY";
    public static final String EXTRA_MERGE_AND_DELETE     = "com.syriVan.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUTOPLAY             = "com.syriVan.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT      = "com.syriVan.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_TOTAL_BYTES          = "com.syriVan.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES       = "com.syriVan.extra.PROGRESS_BYTES";
    public static final String EXTRA_ACCEPT_HEADER        = "com.syriVan.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE            = "com.syriVan.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.syriVan.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP            = "com.syriVan.extra.TIMESTAMP";

    /**
     * Public broadcast actions this service sends to the rest of the app.
     */
    public static final String ACTION_DOWNLOADING      = "com.syriVan.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED       = "com.syriVan.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED        = "com.syriVan.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR            = "com.syriVan.AudioCache.broadcast.ERROR";
    public static final String ACTION_ALREADY_IN_CACHE = "com.syriVan.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_LOADED           = "com.syriVan.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVED            = "com.syriVan.AudioCache.broadcast.SAVED";

    public static final String ACTION_DELETED            = "com.syriVan.AudioCache.broadcast.DELETED";
    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_DELETE             = "com.syriVan.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD           = "com.syriVan.AudioCache.action.DOWNLOAD";
    public static final String ACTION_STATUS_CHANGE      = "com.syriVan.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_START_CACHE_SERVICE = "com.syriVan.AudioCache.action.START";
    public static final String ACTION_SET_ITEM           = "com.syriVan.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE         = "com.syriVan.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE         = "com.syriVan.AudioCache.action.LOAD_CACHE";

    /**
     * Actions of FileDownloader's broadcasts and of its cancel request, used only inside this
     * class.
     */
    private static final String ACTION_FILE_DOWNLOADING  = "com.syriVan.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_FILE_DOWNLOADED   = "com.syriVan.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_FILE_PROGRESS     = "com.syriVan.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_FILE_CANCELLED    = "com.syriVan.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_FILE_ERROR        = "com.syriVan.FileDownloader.broadcast.ERROR";
    private static final String ACTION_CANCELLATION      = "com.syriVan.FileDownloader.action.CANCEL";

    /**
     * AudioCacheLoader outcome actions. The loader receiver's filter lists all four.
     */
    public static final String ACTION_FILE_NOT_FOUND     = "com.syriVan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_LOAD_CANCELLED     = "com.syriVan.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ACTION_LOAD_ERROR         = "com.syriVan.AudioCacheLoader.broadcast.ERROR";
    private static final String ACTION_LOADER_LOADED     = "com.syriVan.AudioCacheLoader.broadcast.LOADED";

    /**
     * AudioCacheUpdater outcome actions, handled by AudioCacheUpdaterReceiver.
     */
    private static final String ACTION_UPDATER_SAVED      = "com.syriVan.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_UPDATER_CANCELLED  = "com.syriVan.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_UPDATER_ERROR      = "com.syriVan.AudioCacheUpdater.broadcast.ERROR";

    /**
     * The action sent to AudioCacheUpdater when a download tagged with another cache finishes.
     */
    private static final String ACTION_SET_DOWNLOADED     = "com.syriVan.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * AudioCacheSaver outcome actions, handled by AudioCacheSaverReceiver.
     */
    private static final String ACTION_SAVER_SAVED        = "com.syriVan.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_SAVE_CANCELLED     = "com.syriVan.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_SAVE_ERROR         = "com.syriVan.AudioCacheSaver.broadcast.ERROR";

}

/*
 * IntentService that applies one finished download to a named cache and saves it. A registered map
 * is updated in place, so screens using it see the change and its status listener hears
 * DOWNLOADED. Otherwise a new map is read from the file, or left empty when there is no file, and
 * exists only for this write. The reply copies every extra of the request.
 */
package com.syriVan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a download cache other than the current one (SET_DOWNLOADED): takes
 * that cache from AudioCacheService's registry or from its file, records the key's path, flag and
 * DOWNLOADED state, saves it to its file, and broadcasts SAVED, or ERROR, with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It runs in the foreground, as it is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent _intent, int _flags, int _startId) {
    // Reuses the saver's notification and id, so the two services share one foreground
    // notification.
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    return super.onStartCommand(_intent, _flags, _startId);
  }

  @Override
  protected void onHandleIntent(Intent _intent) {
    // The name comes from EXTRA_AUDIO_CACHE_FILENAME, not from the EXTRA_FILENAME that the loader
    // and saver read.
    final String filename = _intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    final String key = _intent.getStringExtra(AudioCacheService.EXTRA_KEY);
    final File file = getFileStreamPath(filename);
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    String result = "SAVED";

    try {
      if (cache == null) {
        // This map has no delete listener; reading a file larger than getDefaultCacheSize evicts
        // the oldest entries and deletes their files.
        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        if (file.exists()) {
          cache.readFrom(file);
        }
      }

      // setItemStatus comes last, so the status listener is notified only once the path and the
      // flag are already set.
      cache.setItemPath(key, _intent.getStringExtra(AudioCacheService.EXTRA_PATH));
      cache.setItemDownloaded(key, true);
      cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
      // The whole map is rewritten. If the write fails, a registered map keeps the change in
      // memory while the file does not.
      cache.writeTo(file);
    } catch (IOException e) {
      e.printStackTrace();
      result = "ERROR";
    }

    final Intent intent = new Intent("com.syriVan.AudioCacheUpdater.broadcast." + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(_intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}

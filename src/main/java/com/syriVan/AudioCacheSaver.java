/*
 * IntentService that writes a registered download cache on its worker thread. onStartCommand puts
 * the service in the foreground before the intent is queued, using the notification and id that
 * AudioCacheUpdater also uses. A name with no registered map gets ERROR without touching the file.
 * The broadcast action ends with the result word.
 */
package com.syriVan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the download cache registered with AudioCacheService under the given name to the private
 * file of that name, and broadcasts SAVED, or ERROR, with the name. It runs in the foreground, as
 * it is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The notification of the saver and the updater, on AudioCacheService's channel. */
  static Notification notification(Context _context) {
    // The notification appears only if the channel named by NOTIFICATION_CHANNEL_ID exists on
    // platforms that use channels.
    return new NotificationCompat.Builder(_context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
        .setContentTitle(_context.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .build();
  }

  @Override
  public int onStartCommand(Intent _intent, int _flags, int _startId) {
    // Called on every start command, before the superclass queues the intent, so the service is
    // already in the foreground when the work begins.
    startForeground(R.id.audio_cache_notification, notification(this));
    return super.onStartCommand(_intent, _flags, _startId);
  }

  @Override
  protected void onHandleIntent(Intent _intent) {
    final String filename = _intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    final AudioCacheMap cache = AudioCacheService.getCache(filename);
    // ERROR is the default, so only a completed write changes the result.
    String result = "ERROR";

    if (cache != null) {
      try {
        // writeTo holds the map's lock for the whole write, so updates from the screens wait until
        // it finishes.
        cache.writeTo(getFileStreamPath(filename));
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    final Intent intent = new Intent("com.syriVan.AudioCacheSaver.broadcast." + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}

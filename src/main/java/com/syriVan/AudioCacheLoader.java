/*
 * IntentService that loads a saved download cache off the main thread, one request at a time. A
 * missing file is reported without building a map, and a read failure leaves the map unregistered.
 * The broadcast action ends with the result word, so a receiver filters on a name such as
 * com.syriVan.AudioCacheLoader.broadcast.LOADED.
 */
package com.syriVan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the download cache saved in the named private file, registers it with AudioCacheService
 * under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR, with the name and the
 * MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent _intent) {
    final String filename = _intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    // getFileStreamPath resolves the name inside the app's private files directory; a name
    // containing a path separator throws IllegalArgumentException.
    final File file = getFileStreamPath(filename);
    String result = "LOADED";

    if (!file.exists()) {
      result = "FILE_NOT_FOUND";
    } else {
      // The map has no delete listener. If the file holds more entries than getDefaultCacheSize,
      // reading it evicts the oldest ones and deletes their files.
      final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

      try {
        cache.readFrom(file);
        AudioCacheService.registerCache(filename, cache);
      } catch (IOException e) {
        e.printStackTrace();
        // When the read throws, registerCache is skipped, so a partly read map is never
        // registered.
        result = "ERROR";
      }
    }

    final Intent intent = new Intent("com.syriVan.AudioCacheLoader.broadcast." + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    // MERGE_AND_DELETE is echoed back, defaulting to false, so the receiver knows what the request
    // asked for the loaded map.
    intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, _intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}

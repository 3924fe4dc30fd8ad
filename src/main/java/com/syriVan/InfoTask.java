/*
 * Shared helpers for the tag lookups: readTags fills a fixed four-slot array, and release frees a
 * retriever without the caller handling its checked exception.
 */
package com.syriVan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the track-info lookups that a screen's busy dialog starts and cancels: StreamInfoTask
 * for a live stream's statistics, AssetInfoTask and FileInfoTask for a file's tags. Each calls its
 * listener back on the main thread unless it was cancelled.
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
  /** The title, artist, album and year tags of the retriever's source, null where one is missing. */
  static String[] readTags(MediaMetadataRetriever _retriever) {
    // The order title, artist, album, year is the order subclasses pass to their listener, by
    // index 0 to 3.
    return new String[] {
      _retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
      _retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
      _retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
      _retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
    };
  }

  static void release(MediaMetadataRetriever _retriever) {
    try {
      _retriever.release();
    } catch (IOException e) {
      // A failed release is only logged, so it can run in a finally block.
      e.printStackTrace();
    }
  }
}

/*
 * Background task that reads a bundled track's tags with MediaMetadataRetriever and hands them to
 * a TrackInfoListener in onPostExecute. The four tags arrive in title, artist, album, year order.
 */
package com.syriVan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from the asset the screen opened, closes it, and always calls
 * back, with null tags when the file can't be read, so that the screen's busy dialog closes.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, String[]> {
  private final TrackInfoListener listener;

  public AssetInfoTask(TrackInfoListener _listener) {
    listener = _listener;
  }

  @Override
  protected String[] doInBackground(AssetFileDescriptor... _files) {
    // Only the first descriptor is used; any others are neither read nor closed.
    final AssetFileDescriptor file = _files[0];
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    try {
      // The offset and length are needed because an asset descriptor can point into the packaged
      // app file rather than a file of its own.
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // A new String[4] holds four nulls, so onPostExecute still has four elements to index.
      return new String[4];
    } finally {
      // The finally block releases the retriever and closes the descriptor on both the success and
      // the failure path.
      release(retriever);

      try {
        file.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(String[] _tags) {
    listener.onTrackInfo(_tags[0], _tags[1], _tags[2], _tags[3]);
  }
}

/*
 * Runs a MediaMetadataRetriever on an AsyncTask worker over the first url given and hands the
 * title, artist, album and year to the listener in that order.
 */
package com.syriVan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled, given its url or file path, and always calls back,
 * with null tags when the file can't be read, so that the screen's busy dialog closes.
 */
public class FileInfoTask extends InfoTask<String, String[]> {
  private final TrackInfoListener listener;

  public FileInfoTask(TrackInfoListener _listener) {
    listener = _listener;
  }

  @Override
  protected String[] doInBackground(String... _urls) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    try {
      // A url is read over the network; anything else is a file path.
      if (_urls[0].contains("://")) {
        // A network source takes a header map; an empty one sends no extra headers.
        retriever.setDataSource(_urls[0], new HashMap<String, String>());
      } else {
        retriever.setDataSource(_urls[0]);
      }

      return readTags(retriever);
    } catch (RuntimeException e) {
      // Four nulls, so onPostExecute still calls the listener and the indexes there stay valid.
      return new String[4];
    } finally {
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(String[] _tags) {
    listener.onTrackInfo(_tags[0], _tags[1], _tags[2], _tags[3]);
  }
}

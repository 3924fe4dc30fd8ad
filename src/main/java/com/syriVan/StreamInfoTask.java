/*
 * Runs the fetch in doInBackground and passes its result through onPostExecute to the one listener
 * given at construction. Only the first URL passed in is used, and its path is replaced by the
 * status page's.
 */
package com.syriVan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from its server's status page, /7.html on the stream's host and
 * port, and hands them to the listener: null when the page can't be fetched or read.
 */
public class StreamInfoTask extends InfoTask<String, StreamStats> {
  private final StreamInfoListener listener;

  public StreamInfoTask(StreamInfoListener _listener) {
    listener = _listener;
  }

  @Override
  protected StreamStats doInBackground(String... _urls) {
    try {
      final URL stream = new URL(_urls[0]);
      final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();

      try {
        // The server sends its pages to browsers only; any other client gets the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        final ByteArrayOutputStream page = new ByteArrayOutputStream();

        try (InputStream in = connection.getInputStream()) {
          final byte[] buffer = new byte[1024];
          int count;

          while ((count = in.read(buffer)) != -1) {
            page.write(buffer, 0, count);
          }
        }

        // All the bytes are gathered before decoding, so a multi-byte UTF-8 character split across
        // two reads stays whole.
        return parse(page.toString("UTF-8"));
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      // MalformedURLException is an IOException too, so a bad URL also gives null.
      return null;
    }
  }

  /**
   * The page's text holds "current,online,peak,max,unique,bitrate,title" inside html tags, for
   * example "<html><body>5,1,12,100,4,128,Artist - Song</body></html>"; the title may hold commas.
   */
  private static StreamStats parse(String _page) {
    // Tags are stripped before splitting, and the limit of 7 keeps any commas in the title: the
    // example gives counts 5, 1, 12, 100, 4, 128 and the title Artist - Song.
    final String[] values = _page.replaceAll("<[^>]*>", "").trim().split(",", 7);

    if (values.length < 7) {
      return null;
    }

    try {
      final int[] counts = new int[6];

      for (int i = 0; i < counts.length; i++) {
        counts[i] = Integer.parseInt(values[i].trim());
      }

      return new StreamStats(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], values[6]);
    } catch (NumberFormatException e) {
      // Any count that is not a plain integer, an empty field for example, makes the whole page
      // unusable.
      return null;
    }
  }

  @Override
  protected void onPostExecute(StreamStats _stats) {
    listener.onStreamInfo(_stats);
  }
}

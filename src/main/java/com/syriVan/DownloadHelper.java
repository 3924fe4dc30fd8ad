/*
 * Streams one HTTP response into a file in 8 KB reads, checks its MIME type against a rejection
 * list first, and reports progress every chunkSize bytes; a true from onProgress ends the
 * transfer. The file is kept only when the whole body arrived and the final report didn't stop it.
 */
package com.syriVan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP on the caller's thread, reporting progress to a listener that
 * can stop the transfer.
 */
public final class DownloadHelper {
  public interface ProgressListener {
    int getChunkSize();

    void setTotalBytes(long _totalBytes);

    /** Returns true to stop the download. */
    boolean onProgress(long _progressBytes);
  }

  private DownloadHelper() {
  }

  public static void download(String _fromUri, File _file, String _acceptHeader, Collection<String> _unacceptableMimeTypes, ProgressListener _listener) throws IOException {
    final HttpURLConnection connection = (HttpURLConnection) new URL(_fromUri).openConnection();

    try {
      if (_acceptHeader != null) {
        connection.setRequestProperty("Accept", _acceptHeader);
      }

      // Reading the content type connects, which is why the Accept header is set before it.
      final String contentType = connection.getContentType();
      // Parameters are cut off and the case is folded, so "Audio/MPEG; charset=x" is checked as
      // "audio/mpeg".
      final String mimeType = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();

      if (mimeType != null && _unacceptableMimeTypes != null && _unacceptableMimeTypes.contains(mimeType)) {
        throw new IOException("Unacceptable content type " + mimeType + ": " + _fromUri);
      }

      // An unknown length comes back as -1 and is passed on as 0.
      _listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
      final int chunkSize = _listener.getChunkSize();
      boolean complete = false;

      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(_file)) {
        final byte[] buffer = new byte[8192];
        long progressBytes = 0;
        long reportedBytes = 0;
        int count;

        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          progressBytes += count;

          // With chunkSize 65536, a report falls at the first read that brings the total 65536
          // bytes past the last report; a chunkSize of 0 reports every read.
          if (progressBytes - reportedBytes >= chunkSize) {
            reportedBytes = progressBytes;

            if (_listener.onProgress(progressBytes)) {
              return;
            }
          }
        }

        complete = !_listener.onProgress(progressBytes);
      } finally {
        // A stopped or failed download leaves no part of the file behind.
        if (!complete) {
          _file.delete();
        }
      }
    } finally {
      connection.disconnect();
    }
  }
}

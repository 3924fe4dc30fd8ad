/*
 * A queued background service that downloads one URI per request to a file path and reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * onStartCommand runs on the main thread and handles CANCEL requests at once, while onHandleIntent
 * runs the requests one at a time on the worker thread. The two threads share the volatile
 * cancelled flag, the current URI and timestamp, and the progress notifier. Cancelling sets the
 * notifier's stopped flag, which onProgress hands back to the download helper. Every broadcast
 * carries the extras of the starting intent plus its own.
 */
package com.syriVan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Reports the progress of one download; its stopped flag is set from the main thread, hence
   * volatile.
   */
  final class ProgressNotifier implements DownloadHelper.ProgressListener {
    private String fromUri;
    private long totalBytes;
    private Intent originalIntent;
    volatile boolean stopped;

    ProgressNotifier(String _fromUri, Intent _originalIntent) {
      fromUri = _fromUri;
      originalIntent = _originalIntent;
    }

    @Override
    public final int getChunkSize() {
      // Reports every 5% of the total but never in steps under 2 MiB: a 100 MiB file gives 5 MiB
      // chunks, a 10 MiB file gives 2 MiB, and before setTotalBytes the total is 0, so 2 MiB.
      return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
    }

    @Override
    public final void setTotalBytes(long _totalBytes) {
      totalBytes = _totalBytes;
    }

    @Override
    public final boolean onProgress(long _progressBytes) {
      // Once stopped, no more progress is broadcast, and the true result goes back to the download
      // helper.
      if (!stopped) {
        final Intent intent = new Intent();
        intent.setAction("com.syriVan.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
          intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.syriVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.syriVan.extra.PROGRESS_BYTES", _progressBytes);
        intent.putExtra("com.syriVan.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
      }

      return stopped;
    }
  }

  /**
   * Written on the main thread by a cancel or onDestroy and read by the worker after the download
   * returns.
   */
  private volatile boolean cancelled;
  /**
   * TIMESTAMP of the running request, 0 when the request had none; a cancel older than it is
   * ignored.
   */
  private volatile long timestamp;
  private volatile String fromUri;
  LocalBroadcastManager broadcastManager;
  volatile ProgressNotifier progressNotifier;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Tearing the service down stops any running download the same way a cancel does.
    cancelled = true;

    if (progressNotifier != null) {
      progressNotifier.stopped = true;
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent _intent, int _flags, int _startId) {
    // Handle a request to cancel the current download.
    if (_intent != null) {
      final String action = _intent.getAction();

      if (action != null && action.equals("com.syriVan.FileDownloader.action.CANCEL")) {
        final String cancelFromUri = _intent.getStringExtra("com.syriVan.extra.FROM_URI");
        final long cancelTimestamp = _intent.getLongExtra("com.syriVan.extra.TIMESTAMP", 0);
        // A cancel applies if either timestamp is 0 or the cancel is not older: a cancel at 200
        // stops a request at 150, a cancel at 100 does not.
        final boolean isNewerCancelling = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

        // A cancel without FROM_URI stops whatever is running; one with a URI must equal the
        // current URI and pass the timestamp check, and an empty URI never matches.
        if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && isNewerCancelling)) {
          // Mark request as cancelled and stop current activity
          cancelled = true;

          if (progressNotifier != null) {
            progressNotifier.stopped = true;
          }

          // Sends the URI of the running request, which is null if none has started yet.
          broadcastCancelled(fromUri, _intent);
          stopSelf();
        }
      }
    }

    // The CANCEL intent is still queued by the superclass, so onHandleIntent has to skip it.
    return super.onStartCommand(_intent, _flags, _startId);
  }

  @Override
  protected void onHandleIntent(Intent _intent) {
    // A cancel was handled in onStartCommand and is no request.
    if ("com.syriVan.FileDownloader.action.CANCEL".equals(_intent.getAction())) {
      return;
    }

    // Kept in fields so a cancel on the main thread can match this request.
    fromUri = _intent.getStringExtra("com.syriVan.extra.FROM_URI");
    timestamp = _intent.getLongExtra("com.syriVan.extra.TIMESTAMP", 0);

    final String toPath = _intent.getStringExtra("com.syriVan.extra.TO_PATH");
    final String acceptHeader = _intent.getStringExtra("com.syriVan.extra.ACCEPT_HEADER");
    final ArrayList<String> unacceptableMimeTypes = _intent.getStringArrayListExtra("com.syriVan.extra.UNACCEPTABLE_MIME_TYPES");
    final boolean overwrite = _intent.getBooleanExtra("com.syriVan.extra.OVERWRITE", true);

    if (fromUri == null || toPath == null) {
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), _intent);
    } else {
      final File savedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, _intent);

      // A cancel during the download wins, so no DOWNLOADED follows even if a file was returned; a
      // null file without a cancel sends nothing here.
      if (cancelled) {
        broadcastCancelled(fromUri, _intent);
      } else if (savedFile != null) {
        final Intent intent = new Intent();
        intent.setAction("com.syriVan.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (_intent != null) {
          intent.putExtras(_intent.getExtras());
        }

        intent.putExtra("com.syriVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.syriVan.extra.TO_PATH", savedFile.getAbsolutePath());
        broadcastManager.sendBroadcast(intent);
      }
    }
  }

  private File downloadFile(String _fromUri, String _toPath, String _acceptHeader, Collection<String> _unacceptableMimeTypes, boolean _overwrite, Intent _originalIntent) {
    File file = null;

    if (_fromUri != null && _toPath != null) {
      file = new File(_toPath);

      // For a directory target, the file name is guessed from the URI alone.
      if (file.isDirectory()) {
        final String guessedFileName = URLUtil.guessFileName(_fromUri, null, null);

        if (guessedFileName != null) {
          file = new File(file, guessedFileName);
        } else {
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
      }

      // Without overwrite an existing file is not fetched again but is still returned, so it is
      // reported as DOWNLOADED.
      if (_overwrite || !file.exists()) {
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
          if (wifiLock != null) {
            // A non-counted lock is freed by one release however often it was acquired; if acquire
            // is unsupported, the download goes on without it.
            wifiLock.setReferenceCounted(false);

            try {
              wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
              e.printStackTrace();
            }
          }

          final String savedPath = file.getAbsolutePath();
          final Intent intent = new Intent();
          intent.setAction("com.syriVan.FileDownloader.broadcast.DOWNLOADING");
          intent.addCategory(Intent.CATEGORY_DEFAULT);

          if (_originalIntent != null) {
            intent.putExtras(_originalIntent.getExtras());
          }

          intent.putExtra("com.syriVan.extra.FROM_URI", _fromUri);
          intent.putExtra("com.syriVan.extra.TO_PATH", savedPath);
          broadcastManager.sendBroadcast(intent);

          // The notifier is stored in the field before the download starts, so a cancel can reach
          // it; it gets a copy of the original intent.
          progressNotifier = new ProgressNotifier(_fromUri, new Intent(_originalIntent));
          DownloadHelper.download(_fromUri, file, _acceptHeader, _unacceptableMimeTypes, progressNotifier);
        } catch (IOException e) {
          e.printStackTrace();
          // An error broadcast is sent here, and the null result keeps onHandleIntent from also
          // sending DOWNLOADED.
          broadcastError(_fromUri, e.getMessage(), _originalIntent);
          // A failed download yields no file
          file = null;
        } finally {
          // isHeld guards against releasing a lock whose acquire failed.
          if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
          }
        }
      }
    }

    return file;
  }

  private void broadcastCancelled(String _fromUri, Intent _originalIntent) {
    final Intent intent = new Intent();
    intent.setAction("com.syriVan.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    if (_originalIntent != null) {
      // Copies all extras of the starting intent before the URI overrides its own entry.
      intent.putExtras(_originalIntent);
    }

    intent.putExtra("com.syriVan.extra.FROM_URI", _fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String _fromUri, String _errorMessage, Intent _originalIntent) {
    final Intent intent = new Intent();
    intent.setAction("com.syriVan.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    if (_originalIntent != null) {
      intent.putExtras(_originalIntent);
    }

    intent.putExtra("com.syriVan.extra.FROM_URI", _fromUri);
    intent.putExtra("com.syriVan.extra.ERROR_MESSAGE", _errorMessage);
    broadcastManager.sendBroadcast(intent);
  }
}

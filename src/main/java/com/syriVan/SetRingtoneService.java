/*
 * Handles one start intent at a time on the IntentService worker, so file and network reads stay
 * off the main thread. The intent names the track, its playlist folder for assets and the sound
 * type; open picks the source, copy streams it into the new file or media entry, and the same
 * result intent is broadcast either way, its action switched to ERROR on an IOException.
 */
package com.syriVan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm on its worker thread: copies the
 * bundled asset, local file or remote file into the public directory of that sound type, adds it to
 * the MediaStore and sets it as the default, then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent _intent) {
    final AudioItem item = _intent.getParcelableExtra("com.syriVan.SetRingtoneService.AUDIO_ITEM");
    final String folder = _intent.getStringExtra("com.syriVan.SetRingtoneService.AUDIO_FOLDER");
    // A start without the type extra sets the ringtone.
    final int type = _intent.getIntExtra("com.syriVan.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
    final String name = Uri.parse(item.url).getLastPathSegment();
    // The action stays RINGTONE_SET unless the catch below replaces it.
    final Intent result = new Intent("com.syriVan.SetRingtoneService.RINGTONE_SET");
    result.addCategory(Intent.CATEGORY_DEFAULT);

    // The track is opened first, so that a missing one adds nothing to the MediaStore.
    try (InputStream in = open(item, folder)) {
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      final Uri uri;

      // From Android 10 on, the MediaStore makes the file in the public directory and the track is
      // written through it; before, the file is written first and then added by its path.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        // With a null uri nothing is written; the check below then turns it into an error.
        if (uri != null) {
          copy(in, getContentResolver().openOutputStream(uri));
        }
      } else {
        final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // The public directory may not exist yet, so mkdirs creates it; an existing file of the
        // same name is overwritten.
        file.getParentFile().mkdirs();
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      }

      // A null uri would set the default to silence.
      if (uri == null) {
        throw new IOException("The media store did not add " + name);
      }

      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    } catch (IOException e) {
      // Only an IOException ends up here; its message, which may be null, goes out as
      // ERROR_MESSAGE.
      e.printStackTrace();
      result.setAction("com.syriVan.SetRingtoneService.ERROR");
      result.putExtra("com.syriVan.extra.ERROR_MESSAGE", e.getMessage());
    }

    // Sent through LocalBroadcastManager, so only receivers in this process hear it.
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /** Opens the asset under the playlist folder, the downloaded file, the remote file or the local file that the item names. */
  private InputStream open(AudioItem _item, String _folder) throws IOException {
    // Sources are tried in order: bundled asset, downloaded copy, then the URL itself, fetched
    // over the network for http or https and opened as a file path otherwise.
    if (_item.isAsset()) {
      return getAssets().open(_item.getAssetPath(_folder));
    }

    final String downloadedPath = AudioService.getDownloadedPath(_item);

    if (downloadedPath != null) {
      return new FileInputStream(downloadedPath);
    }

    return URLUtil.isNetworkUrl(_item.url) ? new URL(_item.url).openStream() : new FileInputStream(_item.url);
  }

  private static void copy(InputStream _in, OutputStream _out) throws IOException {
    // The output is closed whether copying ends or fails; the input is left for the caller's try
    // to close.
    try (OutputStream out = _out) {
      final byte[] buffer = new byte[8192];
      int count;

      // read returns -1 only at the end of the stream; each shorter count is written as it comes.
      while ((count = _in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    }
  }
}

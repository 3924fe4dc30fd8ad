/*
 * Starts `SetRingtoneService` directly with the extras the screen sends, waits for its success or
 * error broadcast, and then inspects the result. For success, that is the system default sound of
 * the requested type: its uri must be a MediaStore audio entry flagged with the matching kind,
 * stored in the standard public directory, and holding the source bytes. Bundled assets, a remote
 * file served on loopback, and a missing asset are each covered.
 */
package com.syriVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * The prefix shared by the service's actions and its extra names.
   */
  private static final String SERVICE = "com.syriVan.SetRingtoneService.";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Created for the service's success and error actions, which `await` and `has` below look for.
   */
  private final Broadcasts broadcasts = new Broadcasts(context, SERVICE + "RINGTONE_SET", SERVICE + "ERROR");

  /** Starts the service with the intent that the screen's setAsSound sends. */
  private void setAsSound(AudioItem _item, String _folder, int _type) {
    final Intent i = new Intent(context, SetRingtoneService.class);
    i.putExtra(SERVICE + "AUDIO_ITEM", _item);
    i.putExtra(SERVICE + "AUDIO_FOLDER", _folder);
    i.putExtra(SERVICE + "RINGTONE_TYPE", _type);
    // The service is built and started here rather than through a screen, with start id 1.
    Robolectric.buildService(SetRingtoneService.class, i).create().startCommand(0, 1);
  }

  /** Checks that the default sound of the type is a MediaStore entry of that kind in its public directory, holding the bytes. */
  private void assertDefaultSound(int _type, String _kind, String _directory, byte[] _bytes) throws IOException {
    final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, _type);
    // The default must point into the external audio table, not at the file itself.
    assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));

    // The kind column must read 1, and the stored file's parent folder must be the type's public
    // directory.
    try (Cursor cursor = context.getContentResolver().query(uri, new String[] { _kind, MediaStore.MediaColumns.DATA }, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(1, cursor.getInt(0));
      assertEquals(_directory, new File(cursor.getString(1)).getParentFile().getName());
    }

    // Reading through the content resolver checks the bytes the entry serves, wherever it is
    // stored.
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(_bytes, in.readAllBytes());
    }
  }

  @Test
  public void setsABundledAssetAsTheRingtone() throws Exception {
    setAsSound(new AudioItem("chime.wav", "Chime", null, AudioItem.Source.ASSET), "Audio474328", RingtoneManager.TYPE_RINGTONE);

    broadcasts.await(SERVICE + "RINGTONE_SET");
    // The expected bytes come from the source tree path, read relative to the working directory of
    // the test run.
    assertDefaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, Files.readAllBytes(Paths.get("src/main/assets/Audio474328/chime.wav")));
  }

  @Test
  public void setsARemoteFileAsTheNotificationSound() throws Exception {
    final byte[] body = "ID3 notification".getBytes(StandardCharsets.UTF_8);

    // The server closes only after the success broadcast, so the download has to finish first. The
    // checks after it never touch the server.
    try (LoopbackServer server = new LoopbackServer().serve("/ding.mp3", "audio/mpeg", body)) {
      setAsSound(new AudioItem(server.url("/ding.mp3"), "Ding", null, AudioItem.Source.REMOTE), "Audio474328", RingtoneManager.TYPE_NOTIFICATION);
      broadcasts.await(SERVICE + "RINGTONE_SET");
    }

    assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, body);
    // Setting the notification sound must leave the ringtone default unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void aMissingAssetGivesAnError() {
    setAsSound(new AudioItem("missing.wav", "Missing", null, AudioItem.Source.ASSET), "Audio474328", RingtoneManager.TYPE_ALARM);

    // The error message must name the missing file. No success is broadcast, and the alarm default
    // stays unset.
    assertTrue(broadcasts.await(SERVICE + "ERROR").getStringExtra("com.syriVan.extra.ERROR_MESSAGE").contains("missing.wav"));
    assertFalse(broadcasts.has(SERVICE + "RINGTONE_SET"));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
  }
}

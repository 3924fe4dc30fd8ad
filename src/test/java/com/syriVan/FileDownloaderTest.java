/*
 * Runs the FileDownloader service against a LoopbackServer and follows the broadcasts it sends
 * while downloading: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. request builds the
 * start intent with a source URI, target path, Accept header and a list of MIME types to refuse.
 * The cancel test uses two latches: one tells the test that the first megabyte has gone out, and
 * the other holds the server back until the test has sent CANCEL. The last test checks the Glide
 * setup, reading Glide's private decode format through reflection.
 */
package com.syriVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  private static final String BROADCAST = "com.syriVan.FileDownloader.broadcast.";

  private final Context context = RuntimeEnvironment.getApplication();
  private final Broadcasts broadcasts = new Broadcasts(context, BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");

  private Intent request(String _fromUri, File _toFile) {
    final Intent intent = new Intent(context, FileDownloader.class);
    intent.putExtra("com.syriVan.extra.FROM_URI", _fromUri);
    intent.putExtra("com.syriVan.extra.TO_PATH", _toFile.getAbsolutePath());
    intent.putExtra("com.syriVan.extra.ACCEPT_HEADER", "audio/*");
    // text/html is refused, which refusesAnHtmlReply relies on.
    intent.putStringArrayListExtra("com.syriVan.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    return intent;
  }

  @Test
  public void downloadsAFileWithProgress() throws Exception {
    // A 3 MiB body of sevens, large enough to need more than one read. Comparing the bytes
    // afterwards shows that the file holds exactly what was sent.
    final byte[] body = new byte[3 * 1024 * 1024];
    Arrays.fill(body, (byte) 7);
    final File file = new File(context.getCacheDir(), "track.mp3");

    try (LoopbackServer server = new LoopbackServer().serve("/track.mp3", "audio/mpeg", body)) {
      Robolectric.buildService(FileDownloader.class, request(server.url("/track.mp3"), file)).create().startCommand(0, 1);

      assertEquals(file.getAbsolutePath(), broadcasts.await(BROADCAST + "DOWNLOADING").getStringExtra("com.syriVan.extra.TO_PATH"));
      // The total reported in PROGRESS matches the Content-Length that reply sent, 3145728 bytes.
      assertEquals(body.length, broadcasts.await(BROADCAST + "PROGRESS").getLongExtra("com.syriVan.extra.TOTAL_BYTES", 0));
      broadcasts.await(BROADCAST + "DOWNLOADED");
      assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }
  }

  @Test
  public void refusesAnHtmlReply() throws Exception {
    final File file = new File(context.getCacheDir(), "page.mp3");

    // The content type carries a charset parameter, so the downloader must match on the type
    // before the semicolon to refuse it.
    try (LoopbackServer server = new LoopbackServer().serve("/page", "text/html; charset=utf-8", "<html></html>")) {
      Robolectric.buildService(FileDownloader.class, request(server.url("/page"), file)).create().startCommand(0, 1);

      assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra("com.syriVan.extra.ERROR_MESSAGE").contains("text/html"));
      // has idles the looper once more, so a DOWNLOADED sent after the ERROR would still be seen
      // here.
      assertFalse(broadcasts.has(BROADCAST + "DOWNLOADED"));
    }
  }

  @Test
  public void cancelEndsTheRunningDownload() throws Exception {
    final CountDownLatch firstPartSent = new CountDownLatch(1);
    final CountDownLatch cancelled = new CountDownLatch(1);
    final File file = new File(context.getCacheDir(), "long.mp3");

    try (LoopbackServer server = new LoopbackServer().handle("/long.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // Announces 8 MiB but sends only 1 MiB before waiting. The download therefore stays in
      // progress until the test has sent CANCEL.
      exchange.sendResponseHeaders(200, 8 * 1024 * 1024);

      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[1024 * 1024]);
        out.flush();
        firstPartSent.countDown();
        // The server thread holds here for up to ten seconds, until the test has sent the cancel.
        cancelled.await(10, TimeUnit.SECONDS);
        // Writing the remaining 7 MiB fails once the client has closed the connection, and the
        // catch below ignores that.
        out.write(new byte[7 * 1024 * 1024]);
      } catch (Exception e) {
        // The client hung up.
      }
    })) {
      final String url = server.url("/long.mp3");
      final FileDownloader service = Robolectric.buildService(FileDownloader.class, request(url, file)).create().startCommand(0, 1).get();
      assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
      broadcasts.await(BROADCAST + "DOWNLOADING");

      final Intent cancel = new Intent("com.syriVan.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
      cancel.putExtra("com.syriVan.extra.FROM_URI", url);
      // Start id 2, because this is the second command to the same running service. The cancel
      // matches the download by its FROM_URI.
      service.onStartCommand(cancel, 0, 2);
      // The server is released only after the cancel, so any more data the downloader reads
      // arrives after it was told to stop.
      cancelled.countDown();

      assertEquals(url, broadcasts.await(BROADCAST + "CANCELLED").getStringExtra("com.syriVan.extra.FROM_URI"));
      // Gives the download thread time to send a DOWNLOADED after the cancel, so the next check
      // can catch it.
      Thread.sleep(500);
      assertFalse(broadcasts.has(BROADCAST + "DOWNLOADED"));
    }
  }

  @Test
  public void aCancelWithNoExtrasEndsWhateverRunsAndIsNoRequest() throws Exception {
    // Built with no start intent, so no download is running when the bare CANCEL arrives.
    final FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
    service.onStartCommand(new Intent("com.syriVan.FileDownloader.action.CANCEL", null, context, FileDownloader.class), 0, 1);

    broadcasts.await(BROADCAST + "CANCELLED");
    Thread.sleep(500);
    // An extra-less CANCEL is not treated as a download request, so no ERROR follows it within the
    // half second.
    assertFalse(broadcasts.has(BROADCAST + "ERROR"));
  }

  @Test
  public void glideAppliesTheConfigurationFromTheManifest() throws ReflectiveOperationException {
    // GlideConfiguration asks for ARGB_8888, where Glide 3 defaults to RGB_565.
    final Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
    decodeFormat.setAccessible(true);
    // Glide.get builds the singleton from the manifest's configuration. The private decodeFormat
    // field then shows which format took effect.
    assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(context)));
  }
}

/*
 * Robolectric tests that drive AudioCacheService as the app does: Robolectric only records the
 * starts of its helper services (loader, downloader, saver, updater), and startNext runs each
 * recorded start in a fresh instance, so every test spells out the chain in order. Downloads come
 * from a LoopbackServer on the local host, Broadcasts collects the listed actions, and the static
 * cache registry and local receivers are reset around each test.
 */
package com.syriVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String BROADCAST = "com.syriVan.AudioCache.broadcast.";

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
  /**
   * The service's own actions plus the saver's and the downloader's, which some tests wait on
   * directly.
   */
  private final Broadcasts broadcasts = new Broadcasts(context, BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "LOADED", BROADCAST + "SAVED", "com.syriVan.AudioCacheSaver.broadcast.SAVED", "com.syriVan.FileDownloader.broadcast.DOWNLOADED", "com.syriVan.FileDownloader.broadcast.CANCELLED");

  @Before
  public void startANewProcess() {
    // The registry of caches is static, and outlives a test as it outlives a service.
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  @After
  public void destroyTheServices() {
    // Their receivers are on LocalBroadcastManager, which is static and outlives a test.
    services.forEach(ServiceController::destroy);
  }

  /** A new service, as a screen holds it once bound: through its ServiceBinder. */
  private AudioCacheService bindNew() {
    services.add(Robolectric.buildService(AudioCacheService.class).create());
    // The raw ServiceBinder cast is unchecked; reference.get() still gives the live service,
    // because the controller in services holds it.
    return (AudioCacheService) ((ServiceBinder) services.get(services.size() - 1).get().onBind(new Intent())).reference.get();
  }

  /** Hands the next service start that Robolectric recorded on to a new instance of that service, as Android would. */
  private <T extends Service> T startNext(Class<T> _service) {
    // getNextStartedService takes the start off Robolectric's queue, so each start is handled
    // once; peekNextStartedService only looks.
    final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(_service.getName(), intent.getComponent().getClassName());
    // startCommand(0, 1) passes no flags and start id 1.
    return Robolectric.buildService(_service, intent).create().startCommand(0, 1).get();
  }

  private List<String> statuses(String _url) {
    Broadcasts.idle();
    // Statuses for other URLs, and broadcasts without EXTRA_FILE, are left out; the order is the
    // order of receipt.
    return broadcasts.received.stream().filter(intent -> _url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))).map(intent -> intent.getStringExtra(AudioCacheService.EXTRA_STATUS)).collect(Collectors.toList());
  }

  @Test
  public void downloadsOnceIntoTheCacheKeepsItAcrossARestartAndDeletesIt() throws Exception {
    // 100,000 bytes of 5 give a body to compare byte for byte, and fetches counts requests so that
    // the later cache hit can show there was no second fetch.
    final byte[] body = new byte[100000];
    Arrays.fill(body, (byte) 5);
    final AtomicInteger fetches = new AtomicInteger();

    try (LoopbackServer server = new LoopbackServer().handle("/track.mp3", exchange -> {
      fetches.incrementAndGet();
      LoopbackServer.reply(exchange, "audio/mpeg", body);
    })) {
      final String url = server.url("/track.mp3");
      final AudioCacheService first = bindNew();
      first.selectCache("audio_cache.dat");
      startNext(AudioCacheLoader.class);

      // The screen's download-then-play request, by intent.
      final Intent play = new Intent("com.syriVan.test.PLAY").setClassName(context, "com.syriVan.AudioService");
      final Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context, AudioCacheService.class);
      download.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
      download.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
      download.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getService(context, 0, play, 0));
      first.onStartCommand(download, 0, 2);
      startNext(FileDownloader.class);

      final String path = broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
      assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
      // Downloads go into an audio_cache folder under the app's files directory.
      assertEquals(new File(context.getFilesDir(), "audio_cache"), new File(path).getParentFile());
      assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
      assertEquals("com.syriVan.test.PLAY", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
      startNext(AudioCacheSaver.class);
      // A change made after the saver wrote the file, before its SAVED arrives, is saved at the stop.
      Thread.sleep(500);
      first.setItemStatus("http://x/later.mp3", CacheItem.CacheState.READY);
      broadcasts.await(BROADCAST + "SAVED");
      // Destroying the service starts a final save, which the next startNext runs.
      services.remove(0).destroy();
      startNext(AudioCacheSaver.class);
      Broadcasts.until(() -> broadcasts.received.stream().filter(intent -> intent.getAction().endsWith("Saver.broadcast.SAVED")).count() == 2, () -> "no second save");

      // As in a new process, the registry is reset and a new service loads the cache from disk.
      startANewProcess();
      final AudioCacheService cache = bindNew();
      cache.selectCache("audio_cache.dat");
      startNext(AudioCacheLoader.class);
      broadcasts.await(BROADCAST + "LOADED");
      assertTrue(cache.getItem(url).downloaded);
      assertEquals(path, cache.getItemPath(url));
      assertTrue(cache.hasItem("http://x/later.mp3"));

      // A second request for a downloaded track answers ALREADY_IN_CACHE with the same path and
      // starts nothing: one fetch in all, no queued service and no foreground notification.
      assertTrue(cache.startDownload(url, false, false, null));
      assertEquals(path, broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
      assertEquals(1, fetches.get());
      assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
      assertNull(shadowOf(cache).getLastForegroundNotification());

      final Intent delete = new Intent(AudioCacheService.ACTION_DELETE, null, context, AudioCacheService.class);
      delete.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
      // Deleting by intent removes the file, clears downloaded and reports the removed path.
      cache.onStartCommand(delete, 0, 2);
      assertEquals(path, broadcasts.await(BROADCAST + "DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
      assertFalse(new File(path).exists());
      assertFalse(cache.getItem(url).downloaded);
    }
  }

  @Test
  public void cancelDownloadEndsARunningOneWhichCanStartAgain() throws Exception {
    final CountDownLatch cancelled = new CountDownLatch(1);

    // The handler declares 2048 bytes but sends 1024, then waits up to ten seconds on the latch,
    // holding the download mid-body until the test has cancelled it.
    try (LoopbackServer server = new LoopbackServer().handle("/long.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, 2048);

      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[1024]);
        out.flush();
        cancelled.await(10, TimeUnit.SECONDS);
        out.write(new byte[1024]);
      } catch (Exception e) {
        // The client hung up.
      }
    })) {
      final String url = server.url("/long.mp3");
      final AudioCacheService cache = bindNew();
      assertTrue(cache.downloadItem(url));
      // The running downloader is kept so that the cancel request can reach this same instance.
      final FileDownloader downloader = startNext(FileDownloader.class);
      broadcasts.await(BROADCAST + "DOWNLOADING");

      cache.cancelDownload(url);
      // cancelDownload only records a downloader start; handing that start to the running instance
      // is what stops the transfer.
      downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
      broadcasts.await(intent -> "CANCELLED".equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS)));
      assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url));
      assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
      // Releasing the server lets the rest of the body arrive after the stop.
      cancelled.countDown();

      // Once the download itself has ended (its CANCELLED carries the request's extras), no file is left
      // to be taken for the track, though the whole body came after the stop: it downloads again.
      final Intent ended = broadcasts.await(intent -> intent.getAction().endsWith("FileDownloader.broadcast.CANCELLED") && intent.hasExtra(AudioCacheService.EXTRA_TO_PATH));
      assertFalse(new File(ended.getStringExtra(AudioCacheService.EXTRA_TO_PATH)).exists());
      // A cancelled entry can be requested again, and the request starts a new downloader.
      assertTrue(cache.downloadItem(url));
      assertEquals(FileDownloader.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
  }

  @Test
  public void mergeAndDeleteCacheBringsAnOldCacheFileIn() throws Exception {
    // An extra cache file holding one downloaded entry, under a file name of its own.
    final AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    old.setItemPath("http://old/a.mp3", old.createItemPath("http://old/a.mp3"));
    old.setItemDownloaded("http://old/a.mp3", true);
    old.setItemStatus("http://old/a.mp3", CacheItem.CacheState.DOWNLOADED);
    final File oldFile = context.getFileStreamPath("Audio474328_cache.dat");
    old.writeTo(oldFile);

    final AudioCacheService cache = bindNew();
    cache.selectCache("audio_cache.dat");
    startNext(AudioCacheLoader.class);
    // Merging starts a second loader, which reads the old file into the selected cache.
    cache.mergeAndDeleteCache("Audio474328_cache.dat");
    startNext(AudioCacheLoader.class);

    // Done when a broadcast names the old file; the merged entry keeps its downloaded flag and its
    // path, so its file is not fetched again.
    broadcasts.await(intent -> "Audio474328_cache.dat".equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME)));
    assertTrue(cache.getItem("http://old/a.mp3").downloaded);
    assertEquals(old.getItemPath("http://old/a.mp3"), cache.getItemPath("http://old/a.mp3"));
    // The old file's deletion is waited for, not checked at once.
    broadcasts.await(intent -> !oldFile.exists());
    // With the file gone, a second merge starts no loader.
    cache.mergeAndDeleteCache("Audio474328_cache.dat");
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
  }

  @Test
  public void theFirstCacheSelectedTakesInTheItemsAlreadyInMemory() throws Exception {
    final AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    saved.setItemStatus("http://x/saved.mp3", CacheItem.CacheState.READY);
    saved.writeTo(context.getFileStreamPath("audio_cache.dat"));

    final AudioCacheService cache = bindNew();
    // Set before any cache is selected, so the entry lives only in memory.
    cache.setItemStatus("http://x/played.mp3", CacheItem.CacheState.PLAYING);
    cache.selectCache("audio_cache.dat");
    startNext(AudioCacheLoader.class);
    broadcasts.await(BROADCAST + "LOADED");
    assertTrue(cache.hasItem("http://x/saved.mp3"));
    // Loading adds the saved entry without dropping or overwriting the one in memory.
    assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("http://x/played.mp3").state);
  }

  @Test
  public void aDownloadFinishingAfterTheCacheChangedIsWrittenIntoItsOwnCache() throws Exception {
    try (LoopbackServer server = new LoopbackServer().serve("/b.mp3", "audio/mpeg", new byte[1000])) {
      final String url = server.url("/b.mp3");
      final AudioCacheService cache = bindNew();
      cache.selectCache("first.dat");
      startNext(AudioCacheLoader.class);
      cache.downloadItem(url);
      // The download start is held back while the cache switches to second.dat, a switch that
      // saves first.dat and loads second.dat.
      final Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      cache.selectCache("second.dat");
      startNext(AudioCacheSaver.class);
      startNext(AudioCacheLoader.class);

      // Running the held start now makes the download finish after the switch.
      Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
      broadcasts.await("com.syriVan.FileDownloader.broadcast.DOWNLOADED");
      // The downloader's DOWNLOADED starts an updater, which writes the result into first.dat, the
      // cache the download began in.
      startNext(AudioCacheUpdater.class);
      broadcasts.await(BROADCAST + "DOWNLOADED");

      final AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      saved.readFrom(context.getFileStreamPath("first.dat"));
      assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItemStatus(url));
      // The current cache, second.dat, never learns of the track.
      assertFalse(cache.hasItem(url));
    }
  }

  @Test
  public void theCacheDropsItsLeastRecentlyUsedEntryWithItsFile() throws Exception {
    final List<String> deletions = new ArrayList<>();
    // Capacity 2; the listener logs each file deletion as the URI and its success.
    final AudioCacheMap map = new AudioCacheMap(2, (_fromUri, _toPath, _success) -> deletions.add(_fromUri + " " + _success));
    final File file = new File(map.createItemPath("http://x/a.mp3"));
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    map.setItemPath("http://x/a.mp3", file.getPath());
    map.setItemStatus("http://x/b.mp3", CacheItem.CacheState.READY);
    // Reading a makes it the most recent, so the arrival of c drops b, the oldest.
    map.getItem("http://x/a.mp3");
    map.setItemStatus("http://x/c.mp3", CacheItem.CacheState.READY);
    assertFalse(map.hasItem("http://x/b.mp3"));

    // Now a is older than c, so d drops a and its file; b had no file and logged nothing, which
    // leaves a single true entry.
    map.setItemStatus("http://x/d.mp3", CacheItem.CacheState.READY);
    assertFalse(map.hasItem("http://x/a.mp3"));
    assertFalse(file.exists());
    assertEquals(Arrays.asList("http://x/a.mp3 true"), deletions);
  }
}

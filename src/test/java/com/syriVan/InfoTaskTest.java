/*
 * Runs StreamInfoTask and FileInfoTask and checks what they pass to their callbacks. Each callback
 * appends to a copy-on-write list. await uses Broadcasts.until to run the main looper until a
 * result appears, then takes that one result out. Stream stats are read from a LoopbackServer
 * whose status page answers only a browser-like User-Agent. File tags come from
 * ShadowMediaMetadataRetriever, which is given metadata or an exception for each data source.
 */
package com.syriVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {
  private final List<Object> results = new CopyOnWriteArrayList<>();

  /** The one result the task called back with, running the main looper up to ten seconds for it. */
  private Object await() {
    Broadcasts.until(() -> !results.isEmpty(), () -> "no result");
    // Exactly one callback is expected per task. A second result would mean the task reported
    // twice.
    assertEquals(1, results.size());
    // Removing the result leaves the list empty, so one test can run several tasks in turn.
    return results.remove(0);
  }

  private StreamStats streamInfo(String _url) {
    // The callback receives null stats when the server cannot be reached or its page cannot be
    // read, as the second test asserts.
    new StreamInfoTask(stats -> results.add(stats)).execute(_url);
    return (StreamStats) await();
  }

  private Object[] fileInfo(String _url) {
    new FileInfoTask((title, artist, album, year) -> results.add(new Object[] { title, artist, album, year })).execute(_url);
    return (Object[]) await();
  }

  @Test
  public void readsTheStreamServersStatusPage() throws Exception {
    // The body's first six comma-separated numbers become current, online, peak, max, unique and
    // bitrate, in that order. Everything after the sixth comma, including its own comma, is the
    // song title.
    final String page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>5,1,12,100,4,128,Artist - Song, live</body></html>";

    // Like the stream server, this one sends its status page to browsers only.
    try (LoopbackServer server = new LoopbackServer().handle("/7.html", exchange -> LoopbackServer.reply(exchange, "text/html", (exchange.getRequestHeaders().getFirst("User-Agent").contains("Mozilla") ? page : "ICY 200 OK").getBytes()))) {
      // The task is handed the stream URL, but only the /7.html context exists. Reading the stats
      // therefore shows that the task requested that page on the same host and port, sending a
      // Mozilla User-Agent.
      final StreamStats stats = streamInfo(server.url("/;stream.mp3"));

      assertArrayEquals(new int[] { 5, 1, 12, 100, 4, 128 }, new int[] { stats.currentListeners, stats.online, stats.peakListeners, stats.maxListeners, stats.uniqueListeners, stats.bitrate });
      assertEquals("Artist - Song, live", stats.getSongTitle());
    }
  }

  @Test
  public void givesNoStreamStatsWhenTheServerIsGoneOrItsReplyUnreadable() throws Exception {
    final LoopbackServer gone = new LoopbackServer();
    // Closing the server straight away frees its port, so the connection is refused and the task
    // must call back with null.
    gone.close();
    assertNull(streamInfo(gone.url("/stream")));

    // The page has none of the comma-separated numbers, so the reply is unreadable and the stats
    // are null.
    try (LoopbackServer server = new LoopbackServer().serve("/7.html", "text/html", "<html><body>Stream not found</body></html>")) {
      assertNull(streamInfo(server.url("/stream")));
    }
  }

  @Test
  public void readsAFilesTagsAndCallsBackWithNoneForAnUnreadableFile() throws Exception {
    // The .invalid domain never resolves, so the tags can only come from the metadata registered
    // with the shadow retriever.
    final String url = "http://tracks.invalid/track.mp3";
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    assertArrayEquals(new Object[] { "Title", "Artist", "Album", "1999" }, fileInfo(url));

    final String broken = "/sdcard/broken.mp3";
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
    // An unreadable file still gets one callback, with all four values null.
    assertArrayEquals(new Object[4], fileInfo(broken));
  }
}

/*
 * Drives the playlist manager service through intents for SAVE, LOAD, EXPAND and CANCEL, and
 * checks its broadcasts together with its static current playlist and status. The playlist helper
 * turns url and type pairs into a Playlist through PlaylistExpander. AudioServiceTest also uses
 * it. The tests cover a save and load round trip, missing and stale files, a cancel while a
 * screen's feed is held back, and a feed entry expanded into its episodes. Each test gets fresh
 * Broadcasts, but the manager's current playlist is static and set by the test that needs it.
 */
package com.syriVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  private static final String PREFIX = "com.syriVan.Audio474328.PlaylistManager.";
  private static final String EXTRA = "com.syriVan.PlaylistManager.extra.";

  private final Application context = RuntimeEnvironment.getApplication();
  private final Broadcasts broadcasts = new Broadcasts(context, PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
      PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");

  static Playlist playlist(String... _urlsAndTypes) {
    // Arguments come in url, type pairs. With an odd count the last url is dropped, so five
    // arguments make two items.
    final int count = _urlsAndTypes.length / 2;
    final String[] urls = new String[count];
    final String[] types = new String[count];

    for (int i = 0; i < count; i++) {
      urls[i] = _urlsAndTypes[2 * i];
      types[i] = _urlsAndTypes[2 * i + 1];
    }

    // The url array is passed as both of the first two arguments, with an array of count nulls as
    // the third. A feed type here causes network access, as expandingTurnsAFeedEntryIntoItsItems
    // shows.
    return new Playlist.PlaylistExpander("com.syriVan.Audio474328", "Audio474328/playlist_0").expand(urls, urls, new String[count], types).getPlaylist();
  }

  private void run(String _action, String _fileName, long _maxAge) {
    final Intent intent = new Intent(PREFIX + "action." + _action, null, context, Audio474328_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILENAME", _fileName);
    // The maximum age in milliseconds decides whether a saved file is too old to load. SAVE
    // ignores it, so 0 is passed there.
    intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", _maxAge);
    // Each run builds a new manager instance for the intent. The saved and current playlists are
    // shared only through the file and the manager's static state.
    Robolectric.buildService(Audio474328_PlaylistManager.class, intent).create().startCommand(0, 1);
  }

  @Test
  public void aSavedPlaylistLoadsBackEqual() {
    // One item of each type (asset, remote and stream), so the round trip covers how each source
    // is written and read back.
    final Playlist saved = playlist("intro.mp3", "asset", "https://example.com/a.mp3", "remote", "https://example.com/live", "stream");
    saved.author = "Author";
    saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    saved.setCurrentIndex(1);
    saved.getItem(1).artist = "Artist";
    Audio474328_PlaylistManager.setCurrentPlaylist(saved);

    run("SAVE", "saved.json", 0);
    broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED");
    // A maximum age of 86400000 ms, one day, so the file saved a moment ago counts as fresh.
    run("LOAD", "saved.json", 86400000L);
    assertEquals(saved.id, broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

    final Playlist loaded = Audio474328_PlaylistManager.getCurrentPlaylist();
    // The loaded playlist is a new object read from the file, yet sameAs finds it equal. The
    // per-item artist and the live flag also survive.
    assertNotSame(saved, loaded);
    assertTrue(loaded.sameAs(saved));
    assertEquals("Artist", loaded.getItem(1).artist);
    assertTrue(loaded.getItem(2).source.isLive());
    assertEquals(PlaylistStatus.FRESH, Audio474328_PlaylistManager.getStatus(context));
  }

  @Test
  public void aStaleOrMissingFileIsNotLoaded() throws Exception {
    run("LOAD", "missing.json", 86400000L);
    assertEquals("NOT_FOUND", broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    new Playlist.PlaylistLoader(playlist("intro.mp3", "asset")).save(context, "old.json");
    // Sleeping 50 ms before loading with a 20 ms maximum age makes the file at least 50 ms old, so
    // the load reports STALE.
    Thread.sleep(50);
    run("LOAD", "old.json", 20);
    broadcasts.await(intent -> "STALE".equals(intent.getStringExtra(EXTRA + "STATUS")));
    // A stale file sends only PLAYLIST_NOT_LOADED, never PLAYLIST_LOADED.
    assertFalse(broadcasts.has(PREFIX + "broadcast.PLAYLIST_LOADED"));
  }

  @Test
  public void aCancelDuringAnExpandEndsItCancelled() throws Exception {
    final CountDownLatch asked = new CountDownLatch(1);
    final CountDownLatch cancelSent = new CountDownLatch(1);

    try (Screen served = new Screen(Audio474328.class, "Audio474328")) {
      // The screen's feed is answered only once the CANCEL is sent.
      served.beforeFeed = () -> {
        asked.countDown();
        // Returns whether the cancel arrived within ten seconds, and holds up the expand's feed
        // request until then.
        return cancelSent.await(10, TimeUnit.SECONDS);
      };
      Audio474328_PlaylistManager.setCurrentPlaylist(playlist("intro.mp3", "asset"));
      final Intent expand = new Intent(PREFIX + "action.EXPAND", null, context, Audio474328_PlaylistManager.class);
      expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio474328_track_files);
      expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio474328_track_titles);
      expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio474328_track_descriptions);
      expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio474328_track_types);
      // The returned manager is kept, so the CANCEL reaches the same instance that is running the
      // expand.
      final Audio474328_PlaylistManager manager = Robolectric.buildService(Audio474328_PlaylistManager.class, expand).create().startCommand(0, 1).get();

      assertTrue(asked.await(10, TimeUnit.SECONDS));
      // The CANCEL intent names no component because it is passed straight to the running manager,
      // as start id 2.
      manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
      cancelSent.countDown();
      // The cancel is reported as an ERROR broadcast with a CANCELLED_EXPANDING status, and
      // getStatus keeps that status afterwards.
      assertEquals("CANCELLED_EXPANDING", broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio474328_PlaylistManager.getStatus(context));
      assertFalse(broadcasts.has(PREFIX + "broadcast.PLAYLIST_EXPANDED"));
    }
  }

  @Test
  public void expandingTurnsAFeedEntryIntoItsItems() throws Exception {
    final String feed = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
        + "<title>Show</title><link>https://example.com/show</link><description>About the show</description>"
        + "<itunes:author>Host</itunes:author><image><url>https://example.com/show.png</url></image>"
        + "<item><title>One</title><description>First</description><enclosure url=\"https://example.com/1.mp3\" type=\"audio/mpeg\"/></item>"
        + "<item><title>Two</title><description>Second</description><enclosure url=\"https://example.com/2.mp3\" type=\"audio/mpeg\"/></item>"
        + "</channel></rss>";

    try (LoopbackServer server = new LoopbackServer().serve("/feed.xml", "application/rss+xml", feed)) {
      // The asset stays at index 0 and the feed entry is replaced by its two episodes, giving
      // three items. The channel's author, link, description and image fill the playlist's own
      // fields.
      final Playlist expanded = playlist("intro.mp3", "asset", server.url("/feed.xml"), "feed");

      assertEquals(3, expanded.size());
      assertTrue(expanded.getItem(0).isAsset());
      assertEquals("Two", expanded.getItem(2).title);
      assertEquals("Second", expanded.getItem(2).description);
      assertEquals("https://example.com/2.mp3", expanded.getUrl(2));
      // Episodes come from enclosures, so they are downloadable, while the asset before them is
      // not.
      assertTrue(expanded.getItem(2).isDownloadable());
      assertEquals("Host", expanded.author);
      assertEquals("https://example.com/show", expanded.url);
      assertEquals("About the show", expanded.description);
      assertEquals("https://example.com/show.png", expanded.imageUrl);
    }
  }
}

/*
 * Tests the audio service by calling onStartCommand directly with PLAY, PAUSE, NEXT, PREV and STOP
 * intents, running the main looper after each one and checking the local state and track
 * broadcasts it sends, in order. Tracks are registered with ShadowMediaPlayer as one-second media,
 * so the shadow player can prepare them and, once looper time moves past a second, complete them.
 * The Broadcasts receiver is a field initialised before the service is created, so it records
 * every broadcast from the first command on. The last test plays a playlist that must first be
 * loaded through a playlist manager's pending intent.
 */
package com.syriVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Prefixes that the service's broadcast actions and intent extras are built from.
   */
  private static final String BROADCAST = "com.syriVan.broadcast.";
  private static final String EXTRA = "com.syriVan.extra.";

  private final Application context = RuntimeEnvironment.getApplication();
  private final Broadcasts broadcasts = new Broadcasts(context, BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED");
  /**
   * JUnit makes a new test instance for each test, so every test gets a freshly created service
   * and an empty broadcast record.
   */
  private final AudioService service = Robolectric.buildService(AudioService.class).create().get();

  /** A remote track of one second that the player can prepare. */
  private static String track(String _name) {
    final String url = "https://example.com/" + _name;
    // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so the track is
    // prepared as soon as the looper runs. This is why playFor1Second waits 1001 ms.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
    return url;
  }

  private void send(String _action, int _index) {
    final Intent intent = new Intent(_action, null, context, AudioService.class);
    intent.putExtra(EXTRA + "TRACK_INDEX", _index);
    // Flags are 0 and the start id is 1 on every call, because the service instance is already
    // created and is driven by hand.
    service.onStartCommand(intent, 0, 1);
    // Runs the main looper so that the work the command posted, and the broadcasts it sends,
    // happen before the caller asserts anything.
    Broadcasts.idle();
  }

  /** Plays on for the length of a track. */
  private static void playFor1Second() {
    // 1001 ms is one millisecond past the 1000 ms duration given in track, so the shadow player
    // reaches completion within this call.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
  }

  /**
   * Each matching intent's extra goes through String.valueOf, so an int index 2 becomes "2" and a
   * missing extra becomes "null".
   */
  private List<String> received(String _action, String _extra) {
    return broadcasts.received.stream().filter(intent -> _action.equals(intent.getAction()))
        .map(intent -> String.valueOf(intent.getExtras().get(_extra))).collect(Collectors.toList());
  }

  @Test
  public void playPauseResumeAndStop() {
    service.setPlaylist(PlaylistTest.playlist(track("a.mp3"), "remote"));

    // With index -1, the asserts show that the service still prepares and plays the playlist's
    // only track, streaming it because it is remote.
    send(service.getPlayAction(), -1);
    assertTrue(service.isPlaying() && service.isStreaming());
    assertEquals(1000, service.getDuration());
    send(service.getPauseAction(), 0);
    send(service.getPlayAction(), 0);
    send(service.getStopAction(), 0);

    // Two state broadcasts come before the pause (Preparing, then Playing), and one comes after
    // each later command.
    assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), received(BROADCAST + "STATE_CHANGED", EXTRA + "STATE"));
    // After STOP the title is no longer the track's and falls back to the no_track string.
    assertEquals(context.getString(R.string.no_track), service.getTrackTitle());
  }

  @Test
  public void nextAndPreviousWrapRoundAtTheEnds() {
    service.setPlaylist(PlaylistTest.playlist(track("a.mp3"), "remote", track("b.mp3"), "remote", track("c.mp3"), "remote"));

    send(service.getPlayAction(), 2);
    send(service.getNextAction(), 0);
    send(service.getPrevAction(), 0);
    send(service.getPrevAction(), 0);
    send(service.getNextAction(), 0);

    // Starting on index 2 of three, NEXT wraps to 0, PREV wraps back to 2, PREV steps to 1, and
    // NEXT returns to 2.
    assertEquals(Arrays.asList("2", "0", "2", "1", "2"), received(BROADCAST + "TRACK_CHANGED", EXTRA + "TRACK_INDEX"));
  }

  @Test
  public void anEndedTrackIsFollowedByTheRepeatMode() {
    final Playlist playlist = PlaylistTest.playlist(track("a.mp3"), "remote", track("b.mp3"), "remote");
    service.setPlaylist(playlist);

    send(service.getPlayAction(), 0);
    // The first second ends track 0 and moves on to track 1. The second second ends track 1, and
    // with nothing after it the player stops.
    playFor1Second();
    playFor1Second();
    assertEquals(AudioService.PlayerState.Stopped, service.getState());

    // From here, the indexes add "1" for the explicit PLAY and another "1" when ONE_TRACK repeats
    // the ending track. After ALL_TRACKS is set, the end of track 1 wraps to "0".
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(service.getPlayAction(), 1);
    playFor1Second();
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    playFor1Second();

    assertEquals(Arrays.asList("0", "1", "1", "1", "0"), received(BROADCAST + "TRACK_CHANGED", EXTRA + "TRACK_INDEX"));
    assertTrue(service.isPlaying());
  }

  @Test
  public void aDelayedPlayHasItsManagerLoadThePlaylistFirst() throws Exception {
    // An earlier delayed PLAY waits for another screen's manager.
    final Intent earlier = new Intent("com.syriVan.audio.action.PLAY", null, context, AudioService.class);
    // A playlist id and manager prefix that differ from the later PLAY's, so the service holds a
    // pending request for another manager when the second PLAY arrives.
    earlier.putExtra(EXTRA + "PLAYLIST_ID", "another");
    earlier.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio474380_PlaylistManager.getPrefix());
    service.onStartCommand(earlier, 0, 1);

    final Playlist playlist = PlaylistTest.playlist(track("a.mp3"), "remote", track("b.mp3"), "remote");
    new Playlist.PlaylistLoader(playlist).save(context, "Audio474328_playlist.json");
    final Intent play = new Intent("com.syriVan.audio.action.PLAY", null, context, AudioService.class);
    play.putExtra(EXTRA + "TRACK_INDEX", 1);
    play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
    play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio474328_PlaylistManager.getPrefix());
    // The title is passed in the intent so that the service can show it before the playlist has
    // loaded, which the assert after onStartCommand checks.
    play.putExtra(EXTRA + "TITLE", "B");
    play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, 1, Audio474328_PlaylistManager.createLoadIntent(context, "Audio474328_playlist.json"), 0));

    service.onStartCommand(play, 0, 1);
    assertEquals("B", service.getTrackTitle());
    // The service started the load through the pending intent, and the shadow context recorded
    // that intent. The test then runs it through a real manager instance so the playlist file
    // saved above is loaded.
    final Intent load = shadowOf(context).getNextStartedService();
    Robolectric.buildService(Audio474328_PlaylistManager.class, load).create().startCommand(0, 1);

    // Waits on the Playing state because the load and the preparing step complete only after the
    // looper has run, possibly several times.
    broadcasts.await(intent -> "Playing".equals(intent.getStringExtra(EXTRA + "STATE")));
    assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
    // Index 1 was requested, so after loading, the current item must be the second track of the
    // loaded playlist.
    assertEquals(playlist.getUrl(1), service.getCurrentItem().url);
  }
}

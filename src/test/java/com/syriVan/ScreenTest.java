/*
 * Checks, for each of five screens, what a person sees and can do: its launcher title and
 * controls, playing, pausing and stopping a bundled track, the shuffle and repeat indicators
 * across a restart, sharing, track info for a tagged asset and for a live stream, the ringtone
 * entry on a stream, downloading and deleting, playing a download, refreshing a feed, and the list
 * and layout across destruction. Each test gets a fresh `Screen`, already opened, and closes it
 * afterwards. Rows are found by the type of their first track through `Screen.position`, and waits
 * go through `Screen.await`, so a slow service shows up as a timeout that prints the screen.
 */
package com.syriVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of each screen, through the screen itself as a person uses it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
  /** Each screen with the prefix of its resources (its arrays, its title string, its assets folder). */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
  public static List<Object[]> screens() {
    // Honours `-Dscreen`, which picks one of these prefixes to run alone.
    return Screen.only(Arrays.asList(new Object[][] {
      { Audio474328.class, "Audio474328" },
      { Audio474332.class, "Audio474332" },
      { Audio474370.class, "Audio474370" },
      { Audio474379.class, "Audio474379" },
      { Audio474380.class, "Audio474380" },
    }));
  }

  private final Class<? extends Activity> type;
  private final String prefix;
  private Screen screen;
  private Activity activity;

  public ScreenTest(Class<? extends Activity> _type, String _prefix) {
    type = _type;
    prefix = _prefix;
  }

  @Before
  public void open() throws Exception {
    // A new `Screen` per test gives each one its own server, proxy selector and service instances.
    screen = new Screen(type, prefix);
    activity = screen.open();
  }

  @After
  public void close() {
    screen.close();
  }

  private String string(int _id, Object... _args) {
    return activity.getString(_id, _args);
  }

  private static String text(View _parent, int _id) {
    return ((TextView) _parent.findViewById(_id)).getText().toString();
  }

  private boolean shown(int _id) {
    return activity.findViewById(_id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void opensFromTheLauncher() {
    // Writes the screen's summary to the test output, so a run shows what each screen looks like.
    System.out.println(screen.describe());

    // Each screen's title is the string named `<prefix>_activity_title`.
    final int title = activity.getResources().getIdentifier(prefix + "_activity_title", "string", activity.getPackageName());
    assertEquals(string(title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    assertEquals(string(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
    assertTrue(shown(R.id.play) && shown(R.id.prev) && shown(R.id.next) && shown(R.id.indicator_shuffle) && shown(R.id.indicator_repeat));
    assertFalse(shown(R.id.pause));
    assertEquals(screen.tracks(), screen.rows());
  }

  @Test
  public void aTapOnARowPlaysItsTrackWhichPauseAndStopEnd() {
    final int position = screen.position("asset");
    screen.row(position).performClick();

    // The status text is the state array entry at the enum's ordinal, so this holds only while the
    // array is in the enum's order.
    final String playing = activity.getResources().getStringArray(R.array.audio_cache_states)[CacheItem.CacheState.PLAYING.ordinal()];
    screen.await(() -> shown(R.id.pause) && playing.equals(screen.text(position, R.id.status)));
    assertFalse(shown(R.id.play));
    assertEquals(screen.tracks().get(position), text(activity.getWindow().getDecorView(), R.id.track_title));
    // The service must be playing the asset's own files entry, not a resolved path.
    assertEquals(screen.array("files")[screen.index("asset")], screen.audioService.getCurrentItem().url);

    activity.findViewById(R.id.pause).performClick();
    screen.await(() -> shown(R.id.play) && !shown(R.id.pause) && screen.audioService.isPaused());
    screen.choose(position, R.string.audio_context_menu_stop);
    screen.await(() -> string(R.string.no_track).equals(text(activity.getWindow().getDecorView(), R.id.track_title)));
  }

  /** Each indicator's image and colour. */
  private List<Object> indicators() {
    final ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
    final ImageView repeat = activity.findViewById(R.id.indicator_repeat);
    // Four values in order: the shuffle image's resource id, the shuffle colour filter, the repeat
    // image's resource id and the repeat colour filter.
    return Arrays.asList(shadowOf(shuffle.getDrawable()).getCreatedFromResId(), shuffle.getColorFilter(),
        shadowOf(repeat.getDrawable()).getCreatedFromResId(), repeat.getColorFilter());
  }

  @Test
  public void shuffleAndRepeatTapsChangeTheIndicatorsAndSurviveARestart() {
    final List<Object> before = indicators();

    activity.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    final List<Object> after = indicators();
    // For shuffle only the colour filter must change. For repeat, either its image or its filter
    // changing is enough.
    assertNotEquals(before.get(1), after.get(1));
    assertNotEquals(before.subList(2, 4), after.subList(2, 4));

    // The restart keeps the same services and process, so equal indicators show the modes were
    // kept there rather than in the old activity.
    activity = screen.restart();
    assertEquals(after, indicators());
  }

  @Test
  public void shareSendsListeningToWithTheTrack() {
    final int position = screen.position("asset");
    screen.choose(position, R.string.audio_context_menu_share);

    Intent share = shadowOf(activity).getNextStartedActivity();
    // The share may arrive wrapped in a chooser, whose `EXTRA_INTENT` holds the real send intent.
    if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
      share = share.getParcelableExtra(Intent.EXTRA_INTENT);
    }
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(string(R.string.listening_to, screen.tracks().get(position)), share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoShowsTheTagsOfABundledFile() throws Exception {
    final int index = screen.index("asset");
    // Names each descriptor-based source by its offset alone, so the source registered below
    // equals the one the player builds when it opens the same asset.
    DataSource.setFileDescriptorTransform((_fd, _offset) -> "asset at " + _offset);

    try (AssetFileDescriptor file = activity.getAssets().openFd(prefix + "/" + screen.array("files")[index])) {
      final DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged Album");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    screen.choose(screen.position("asset"), R.string.audio_context_menu_track_info);
    // The dialog may be shown before its fields exist, so the wait needs both the view and the
    // showing state.
    screen.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null && ShadowDialog.getLatestDialog().isShowing());
    final View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    // The description is expected from the screen's descriptions array, not from the file's tags.
    assertEquals(Arrays.asList("Tagged Artist", "Tagged Album", "1999", screen.array("descriptions")[index]),
        Arrays.asList(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text), text(info, R.id.description_text)));
  }

  @Test
  public void trackInfoShowsTheListenersAndBitrateOfALiveStream() {
    // The stream's status page (Screen) gives 3 current and 2 unique listeners at 128 kbps.
    screen.choose(screen.position("stream"), R.string.audio_context_menu_track_info);
    screen.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null && ShadowDialog.getLatestDialog().isShowing());
    // `\R` splits on any line break, so the lines can be checked whatever separator the text uses.
    final List<String> lines = Arrays.asList(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.shoutcast_text).split("\\R"));
    assertTrue(lines.toString(), lines.contains(string(R.string.metadata_current_listeners, 3, 2)) && lines.contains(string(R.string.metadata_bitrate, 128)));
  }

  @Test
  public void theRingtoneEntryRefusesALiveStream() {
    // Storage is mounted and the write permission granted before the entry is chosen, so the toast
    // checked below is about the stream.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    screen.choose(screen.position("stream"), R.string.audio_context_menu_ringtone);
    assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadFromTheContextMenuMarksTheRowDownloadedAndDeleteUndoesIt() throws Exception {
    final int position = screen.position("remote");
    // As above, the label comes from the state array at the enum's ordinal.
    final String downloaded = activity.getResources().getStringArray(R.array.audio_cache_states)[CacheItem.CacheState.DOWNLOADED.ordinal()];
    screen.choose(position, R.string.audio_context_menu_download);

    screen.await(() -> downloaded.equals(screen.text(position, R.id.status)));
    // The service's own path for the url is read back, and the file must hold exactly the 3000
    // bytes the server sent.
    final File file = new File(screen.cacheService.getItemPath(screen.array("files")[screen.index("remote")]));
    assertArrayEquals(screen.audio, Files.readAllBytes(file.toPath()));

    screen.choose(position, R.string.audio_context_menu_delete_download);
    // Both the file and the row's status must go before the wait ends.
    screen.await(() -> !file.exists() && screen.text(position, R.id.status).isEmpty());
  }

  @Test
  public void downloadAndPlayFromTheContextMenuPlaysTheDownloadedFile() {
    final String url = screen.array("files")[screen.index("remote")];
    final List<DataSource> sources = new ArrayList<>();
    // Replaces the provider set by `Screen` with one that records every source handed to a player,
    // so the last one shows what was really played.
    ShadowMediaPlayer.setMediaInfoProvider(_source -> {
      sources.add(_source);
      return new ShadowMediaPlayer.MediaInfo(60000, 0);
    });
    screen.choose(screen.position("remote"), R.string.audio_context_menu_download_and_play);

    screen.await(() -> screen.audioService.isPlaying() && url.equals(screen.audioService.getCurrentItem().url));
    // The last source must be the cached file's path rather than the remote url.
    assertEquals(DataSource.toDataSource(screen.cacheService.getItemPath(url)), sources.get(sources.size() - 1));
  }

  @Test
  public void refreshFillsTheListFromTheFeed() {
    // Fails early, through `index`'s assertion, on a screen with no feed.
    screen.index("feed");
    // From here the server serves three episodes and `tracks` expects three, while the list still
    // shows the two loaded by `open`, so the wait below passes only after a real refresh.
    screen.episodes = 3;
    final Toolbar toolbar = activity.findViewById(R.id.toolbar);
    final MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);

    assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
    // The refresh item's action view stays expanded while the feed loads and must be collapsed
    // once the rows match.
    assertTrue(refresh.isActionViewExpanded());
    screen.await(() -> screen.rows().equals(screen.tracks()));
    assertFalse(refresh.isActionViewExpanded());
  }

  /** A canvas that draws on hardware, of bitmaps up to the size. */
  private static Canvas hardwareCanvas(int _size) {
    return new Canvas() {
      @Override
      public boolean isHardwareAccelerated() {
        return true;
      }

      @Override
      public int getMaximumBitmapWidth() {
        return _size;
      }

      @Override
      public int getMaximumBitmapHeight() {
        return _size;
      }
    };
  }

  @Test
  public void theListDropsItsAdapterWhenDestroyedAndTheLayoutReadsTheTextureSizeOnce() {
    final View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(root instanceof MaxTextureSizeLinearLayout);
    ((MaxTextureSizeLinearLayout) root).onDraw(hardwareCanvas(4096));
    assertEquals(Arrays.asList(4096, 4096), Arrays.asList(TextureLimits.maxWidth, TextureLimits.maxHeight));
    // A view that will not draw is not asked to draw again.
    assertTrue(root.willNotDraw());

    final View list = screen.list();
    assertTrue(list instanceof DetachingRecyclerView);
    // The list is still reachable through the destroyed activity, and its adapter must be gone.
    // `close` then sees the activity destroyed and does not destroy it again.
    screen.destroy();
    assertNull(screen.list().getAdapter());
  }
}

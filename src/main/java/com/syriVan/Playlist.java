/*
 * Holds a playlist's tracks, its metadata and its playback position, and moves that position for
 * AudioService through advance and previous under the repeat and shuffle modes. PlaylistExpander
 * builds a playlist from resource arrays, fetching podcast feeds over HTTP, and PlaylistLoader
 * saves it to or loads it from a private JSON file. Both extend Job, whose state a manager's
 * worker thread sets while its main thread may cancel it. currentIndex -1 means no current track,
 * and a shuffled play order is drawn lazily and never saved.
 */
package com.syriVan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A screen's list of tracks, with its identity (id), its storage key (name), the asset folder of its
 * bundled files, the metadata of its podcast feed, its repeat and shuffle modes and the current track.
 * The items keep their list order; shuffling changes only the order in which they play.
 */
public class Playlist {
  /** Why the playlist moves on: the listener asked for it, or the current track ended. */
  public enum AdvanceReason {
    MANUAL,
    COMPLETED
  }

  /** How a playlist is expanded: at once, when it is built or refreshed. */
  public enum ExpandMode {
    AUTOMATIC
  }

  public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
  }

  public enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
  }

  public String id;
  public String name;
  public String folder;
  public String author;
  public String url;
  public String description;
  public String imageUrl;
  /**
   * Both modes are saved and compared by sameAs; playerState is neither, since AudioService only
   * mirrors its state here.
   */
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
  private final List<AudioItem> items = new ArrayList<>();
  /**
   * A permutation of item indexes, null until shuffle mode first needs it; it is never saved, so a
   * loaded playlist draws a new one.
   */
  private List<Integer> playOrder;
  /**
   * -1 until a track is chosen; setCurrentIndex doesn't check the range, so reads go through
   * getItem and isValidIndex.
   */
  private int currentIndex = -1;

  /**
   * Only the expander's build and the loader's fromJson create playlists.
   */
  private Playlist() {
  }

  /** Whether the arrays hold a track type that must be expanded (a feed) before the list is whole. */
  public static boolean isExpandable(Context _context, int _typesId, int _filesId) {
    for (String type : _context.getResources().getStringArray(_typesId)) {
      if (sourceOf(type) == AudioItem.Source.FEED) {
        return true;
      }
    }

    return false;
  }

  /** Nothing needs preparing before two playlists are compared: sameAs reads them as they are. */
  public static void prepare() {
  }

  private static AudioItem.Source sourceOf(String _type) {
    // Locale.US keeps the upper-casing independent of the device language, so "asset" always
    // becomes ASSET; an unknown type throws IllegalArgumentException.
    return AudioItem.Source.valueOf(_type.toUpperCase(Locale.US));
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int _index) {
    return _index >= 0 && _index < items.size();
  }

  /** The item at the index, or null when the index is out of the list. */
  public AudioItem getItem(int _index) {
    return isValidIndex(_index) ? items.get(_index) : null;
  }

  public String getUrl(int _index) {
    final AudioItem item = getItem(_index);
    return item != null ? item.url : null;
  }

  /**
   * Matches by url and source through isSameTrack and returns the first match, or -1.
   */
  public int indexOf(AudioItem _item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameTrack(_item)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Matches by url alone, so an asset and a remote track with the same url both match and the
   * first in list order wins.
   */
  public int indexOf(String _url) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).url != null && items.get(i).url.equals(_url)) {
        return i;
      }
    }

    return -1;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int _index) {
    currentIndex = _index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /** Whether the position is the current track, the one that can be paused, stopped or restarted. */
  public boolean isCurrentTrack(int _position) {
    return isValidIndex(_position) && _position == currentIndex;
  }

  /** The same playlist: the same id, whatever its items. */
  public boolean isSamePlaylist(Playlist _other) {
    return _other != null && id != null && id.equals(_other.id);
  }

  /** The same content: what saving either would write, but for the time of the save. */
  public boolean sameAs(Object _other) {
    try {
      // Both sides are serialized with timestamp 0, so items, metadata, modes and current index
      // all take part, while playerState and the shuffle order do not.
      return _other instanceof Playlist && toJson(this, 0).toString().equals(toJson((Playlist) _other, 0).toString());
    } catch (JSONException e) {
      return false;
    }
  }

  /** Whether every track of the other playlist is in this one. */
  public boolean containsAll(Playlist _other) {
    // An empty other playlist is always contained; each lookup scans this list, so the cost grows
    // with the product of both sizes.
    for (AudioItem item : _other.items) {
      if (indexOf(item) == -1) {
        return false;
      }
    }

    return true;
  }

  /** Draws a new play order; the items keep their list order. */
  public void shuffle() {
    final List<Integer> order = new ArrayList<>();

    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }

    Collections.shuffle(order);
    playOrder = order;
  }

  /** The play order under the shuffle mode, or null for the list order. */
  private List<Integer> order() {
    if (shuffleMode != ShuffleMode.SHUFFLE) {
      return null;
    }

    // A size mismatch means the items changed since the draw, and a stale order could hold indexes
    // out of range, so it is redrawn.
    if (playOrder == null || playOrder.size() != items.size()) {
      shuffle();
    }

    return playOrder;
  }

  /**
   * Moves to the next track in play order and tells whether there is one. A track that ended is
   * repeated under ONE_TRACK; past the last track the list starts again, unless it ended under OFF.
   */
  public boolean advance(AdvanceReason _reason) {
    if (items.isEmpty()) {
      return false;
    }

    // Under ONE_TRACK an ended track stays current and play restarts it; a MANUAL advance still
    // moves on.
    if (_reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }

    final List<Integer> order = order();
    // The current index becomes a position in play order and the next position is taken.
    // Sequential with three items and index 2 gives position 3; shuffled order [2,0,1] with index
    // 0 gives position 2, which is index 1. From -1, either way gives position 0.
    int position = (order != null ? order.indexOf(currentIndex) : currentIndex) + 1;

    if (position >= items.size()) {
      // Past the end, only an ended track under OFF stops; ALL_TRACKS, ONE_TRACK with no valid
      // current track, and every MANUAL advance wrap to position 0. On false, currentIndex is left
      // unchanged.
      if (_reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
        return false;
      }

      position = 0;
    }

    currentIndex = order != null ? order.get(position) : position;
    return true;
  }

  /** Moves to the track before the current one in play order, from the first to the last. */
  public void previous() {
    if (items.isEmpty()) {
      return;
    }

    final List<Integer> order = order();
    // From the first position, or from -1 with no current track, the position goes below zero and
    // wraps to the last one.
    int position = (order != null ? order.indexOf(currentIndex) : currentIndex) - 1;

    if (position < 0) {
      position = items.size() - 1;
    }

    currentIndex = order != null ? order.get(position) : position;
  }

  private static JSONObject toJson(Playlist _playlist, long _timestamp) throws JSONException {
    final JSONArray items = new JSONArray();

    for (AudioItem item : _playlist.items) {
      // org.json drops a key whose value is null, so missing tags are simply absent and fromJson's
      // optString fallbacks bring them back as null.
      items.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album).put("year", item.year)
          .put("url", item.url).put("description", item.description).put("source", item.source.name()));
    }

    // open requires the timestamp key; sameAs passes 0 so the time of a save never makes two
    // playlists differ.
    return new JSONObject().put("timestamp", _timestamp).put("id", _playlist.id).put("name", _playlist.name).put("folder", _playlist.folder)
        .put("author", _playlist.author).put("url", _playlist.url).put("description", _playlist.description).put("imageUrl", _playlist.imageUrl)
        .put("repeatMode", _playlist.repeatMode.name()).put("shuffleMode", _playlist.shuffleMode.name())
        .put("currentIndex", _playlist.currentIndex).put("items", items);
  }

  private static Playlist fromJson(JSONObject _json) throws JSONException {
    final Playlist playlist = new Playlist();
    playlist.id = _json.optString("id", null);
    playlist.name = _json.optString("name", null);
    playlist.folder = _json.optString("folder", null);
    playlist.author = _json.optString("author", null);
    playlist.url = _json.optString("url", null);
    playlist.description = _json.optString("description", null);
    playlist.imageUrl = _json.optString("imageUrl", null);
    // The modes, the current index and each item's source are required and throw JSONException
    // when missing; every other field falls back to null.
    playlist.repeatMode = RepeatMode.valueOf(_json.getString("repeatMode"));
    playlist.shuffleMode = ShuffleMode.valueOf(_json.getString("shuffleMode"));
    playlist.currentIndex = _json.getInt("currentIndex");
    final JSONArray items = _json.getJSONArray("items");

    for (int i = 0; i < items.length(); i++) {
      final JSONObject json = items.getJSONObject(i);
      final AudioItem item = new AudioItem(json.optString("url", null), json.optString("title", null), json.optString("description", null),
          AudioItem.Source.valueOf(json.getString("source")));
      item.artist = json.optString("artist", null);
      item.album = json.optString("album", null);
      item.year = json.optString("year", null);
      playlist.items.add(item);
    }

    return playlist;
  }

  /**
   * Where an expand, load or save stands. A manager's main thread may cancel it while its worker
   * runs, and once cancelled it stays so.
   */
  public abstract static class Job {
    /**
     * Volatile so the main thread sees a worker's updates; a direct write, as in cancel, skips the
     * guard in setState.
     */
    public volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

    /**
     * Synchronized with cancel, so a worker's FINISHED or FAILED can't overwrite a cancellation
     * that landed first.
     */
    synchronized void setState(PlaylistLoader.LoaderState _state) {
      if (state != PlaylistLoader.LoaderState.CANCELLED) {
        state = _state;
      }
    }

    public boolean isPending() {
      return state == PlaylistLoader.LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == PlaylistLoader.LoaderState.RUNNING;
    }

    public boolean isCancelled() {
      return state == PlaylistLoader.LoaderState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == PlaylistLoader.LoaderState.FAILED;
    }
  }

  /**
   * Builds a playlist from a screen's four track arrays. A feed entry is fetched over HTTP: its items
   * become remote tracks in its place, and its channel gives the playlist's author, url, description
   * and image. expand runs on a manager's worker thread, and cancel comes from its main thread.
   */
  public static class PlaylistExpander extends Job {
    /** The playlist's name: its asset folder, a slash and the playlist's own name. */
    public String storageKey;
    public String playlistId;
    public String author;
    public String url;
    public String description;
    public String imageUrl;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items = new ArrayList<>();

    /**
     * Ignores the context and leaves id and storage key null, so build gives a playlist with no
     * id, name or folder.
     */
    public PlaylistExpander(Context _context) {
    }

    public PlaylistExpander(String _id, String _name) {
      playlistId = _id;
      storageKey = _name;
    }

    /** Adds the tracks of the four arrays. */
    public PlaylistExpander withResources(Context _context, int _filesId, int _titlesId, int _descriptionsId, int _typesId) {
      return expand(_context.getResources().getStringArray(_filesId), _context.getResources().getStringArray(_titlesId),
          _context.getResources().getStringArray(_descriptionsId), _context.getResources().getStringArray(_typesId));
    }

    /** Adds the tracks of the arrays, fetching each feed entry; getPlaylist is null if one failed. */
    public PlaylistExpander expand(String[] _files, String[] _titles, String[] _descriptions, String[] _trackTypes) {
      // setState can't undo a cancellation, so a cancel before or during the run leaves the state
      // CANCELLED and getPlaylist null.
      setState(PlaylistLoader.LoaderState.RUNNING);

      try {
        // The other arrays are indexed by the same i, so each must be at least as long as the
        // files array; a shorter one throws and the run fails. Titles and descriptions of feed
        // entries are not used.
        for (int i = 0; i < _files.length && !isCancelled(); i++) {
          final AudioItem.Source source = sourceOf(_trackTypes[i]);

          if (source == AudioItem.Source.FEED) {
            addFeed(_files[i]);
          } else {
            // Items accumulate, so a second expand appends to the first.
            items.add(new AudioItem(_files[i], _titles[i], _descriptions[i], source));
          }
        }

        // Reached after a cancel too, where the guard in setState keeps CANCELLED.
        setState(PlaylistLoader.LoaderState.FINISHED);
      } catch (Exception e) {
        e.printStackTrace();
        // Items added before the failure stay, so build still returns them while getPlaylist gives
        // null.
        setState(PlaylistLoader.LoaderState.FAILED);
      }

      return this;
    }

    private void addFeed(String _url) throws Exception {
      final HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();

      try {
        // The first channel element anywhere in the document is used; item(0) gives null when
        // there is none.
        final Element channel = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection.getInputStream())
            .getElementsByTagName("channel").item(0);

        if (channel == null) {
          throw new IOException("No channel in " + _url);
        }

        // Each field prefers the feed's value and keeps the current one otherwise, so with several
        // feeds the last one that has a field wins; itunes:author is preferred over author.
        author = text(channel, "itunes:author", text(channel, "author", author));
        url = text(channel, "link", url);
        description = text(channel, "description", description);
        final Element image = child(channel, "image");
        final Element itunesImage = child(channel, "itunes:image");
        // An image element decides even without a url child, in which case itunes:image isn't
        // consulted; the href comes from itunes:image only when there is no image element.
        imageUrl = image != null ? text(image, "url", imageUrl) : itunesImage != null ? itunesImage.getAttribute("href") : imageUrl;
        // getElementsByTagName finds item elements at any depth under the channel, in document
        // order.
        final NodeList entries = channel.getElementsByTagName("item");

        for (int i = 0; i < entries.getLength(); i++) {
          final Element entry = (Element) entries.item(i);
          final Element enclosure = child(entry, "enclosure");

          // Entries without an enclosure are skipped; a missing url attribute gives an empty
          // string, not null.
          if (enclosure != null) {
            items.add(new AudioItem(enclosure.getAttribute("url"), text(entry, "title", null), text(entry, "description", null),
                AudioItem.Source.REMOTE));
          }
        }
      } finally {
        connection.disconnect();
      }
    }

    private static Element child(Element _parent, String _name) {
      for (Node node = _parent.getFirstChild(); node != null; node = node.getNextSibling()) {
        // Only direct children are searched and the first match is returned; the name is compared
        // as written, prefix included, so itunes:image matches that literal name.
        if (node instanceof Element && _name.equals(node.getNodeName())) {
          return (Element) node;
        }
      }

      return null;
    }

    /** The trimmed text of the parent's child of that name, or the fallback when it has none. */
    private static String text(Element _parent, String _name, String _fallback) {
      final Element element = child(_parent, _name);
      return element != null ? element.getTextContent().trim() : _fallback;
    }

    /** The playlist of the tracks added so far. */
    public Playlist build() {
      final Playlist playlist = new Playlist();
      playlist.id = playlistId;
      playlist.name = storageKey;
      // The folder is everything before the last slash: "jazz/best" gives "jazz", and a key with
      // no slash gives an empty folder, which getAssetPath treats as none.
      playlist.folder = storageKey != null ? storageKey.substring(0, Math.max(storageKey.lastIndexOf('/'), 0)) : null;
      playlist.author = author;
      playlist.url = url;
      playlist.description = description;
      playlist.imageUrl = imageUrl;
      playlist.repeatMode = repeatMode;
      playlist.shuffleMode = shuffleMode;
      // The built list is a new ArrayList over the same AudioItem objects; currentIndex starts at
      // -1 and no play order is drawn.
      playlist.items.addAll(items);
      return playlist;
    }

    /** The expanded playlist, or null when expanding failed or was cancelled. */
    public Playlist getPlaylist() {
      return state == PlaylistLoader.LoaderState.FINISHED ? build() : null;
    }

    public synchronized void cancel() {
      // Writes the state directly, so even a finished expander turns cancelled and getPlaylist
      // then gives null.
      state = PlaylistLoader.LoaderState.CANCELLED;
    }
  }

  /**
   * Saves a playlist to a private file as JSON, or opens a saved one (reading the time of its save)
   * and loads it. A manager cancels it by setting state to CANCELLED.
   */
  public static class PlaylistLoader extends Job {
    public enum LoaderState {
      PENDING,
      RUNNING,
      FINISHED,
      FAILED,
      CANCELLED
    }

    /** When the file was saved, in milliseconds since the epoch. */
    public long timestamp;
    private final Playlist playlist;
    private JSONObject json;

    public PlaylistLoader() {
      this(null);
    }

    public PlaylistLoader(Playlist _playlist) {
      playlist = _playlist;
    }

    /** Reads the saved file; FileNotFoundException when there is none. */
    public void open(Context _context, String _fileName) throws IOException {
      setState(LoaderState.RUNNING);
      final StringBuilder text = new StringBuilder();

      try {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(_context.openFileInput(_fileName), "UTF-8"));

        try {
          for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // Line breaks are dropped; the JSON written by save needs none.
            text.append(line);
          }
        } finally {
          reader.close();
        }

        json = new JSONObject(text.toString());
        // A file without a timestamp fails as unreadable, like one that isn't JSON.
        timestamp = json.getLong("timestamp");
        setState(LoaderState.FINISHED);
      } catch (IOException e) {
        setState(LoaderState.FAILED);
        throw e;
      } catch (JSONException e) {
        setState(LoaderState.FAILED);
        throw new IOException("Unreadable playlist file " + _fileName, e);
      }
    }

    /** The playlist of the opened file. */
    public Playlist load(Context _context) throws IOException {
      // Parses the object kept by open, so call it only after open succeeded; each call builds a
      // new Playlist.
      try {
        return fromJson(json);
      } catch (JSONException e) {
        setState(LoaderState.FAILED);
        throw new IOException("Unreadable playlist", e);
      }
    }

    /** Writes the playlist given to the constructor, stamped with the time of the save. */
    public void save(Context _context, String _fileName) throws IOException {
      setState(LoaderState.RUNNING);
      // Taken before the write but stored in timestamp only once the file is written and closed.
      final long now = System.currentTimeMillis();

      try {
        final Writer writer = new OutputStreamWriter(_context.openFileOutput(_fileName, Context.MODE_PRIVATE), "UTF-8");

        try {
          writer.write(toJson(playlist, now).toString());
        } finally {
          writer.close();
        }

        timestamp = now;
        setState(LoaderState.FINISHED);
      } catch (IOException e) {
        setState(LoaderState.FAILED);
        throw e;
      } catch (JSONException e) {
        setState(LoaderState.FAILED);
        throw new IOException("Unwritable playlist", e);
      }
    }
  }
}

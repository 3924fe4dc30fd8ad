/*
 * Size-bounded map from url to CacheItem, locked on itself and kept in access order by a
 * LinkedHashMap, so reads refresh an entry as well as writes. Writes go through item(), which
 * creates the entry on first use, so setters never fail on an unknown key. Status setters change
 * state under the lock and notify statusListener after releasing it, so the listener runs without
 * holding the map. writeTo and readFrom give the binary form that AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater keep in private files.
 */
package com.syriVan;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: a CacheItem for each url, their files in one directory of the app. It holds
 * at most the given number of entries; past that the least recently used one is dropped and its file
 * deleted, which the delete listener hears of. Each status change reaches the status listener. All
 * access locks the map, since the cache services read and write it on their worker threads.
 */
public class AudioCacheMap {
  /** Hears of the files the map deletes itself. */
  public interface DeleteListener {
    /**
     * _success is File.delete's result; the listener hears only of entries whose file name was
     * non-empty and whose file existed.
     */
    void onDelete(String _fromUri, String _toPath, boolean _success);
  }

  /** The name of the cache file that every screen selects. */
  static final String SHARED_CACHE = "audio_cache.dat";

  /** The map that stands for none. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * volatile, so a listener set on one thread is seen by the worker threads that fire it.
   */
  public volatile StatusListener statusListener;
  public volatile DeleteListener deleteListener;
  /**
   * Access-ordered: get and put move a key to the end, so iteration runs from least to most
   * recently used.
   */
  private final Map<String, CacheItem> items;

  public AudioCacheMap(final int _maxEntries, DeleteListener _deleteListener) {
    deleteListener = _deleteListener;
    // The third argument, true, selects access order over insertion order; removeEldestEntry is
    // consulted after each insertion of a new key.
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> _eldest) {
        // Example: with _maxEntries 2, adding a third key makes the size 3, so the eldest is
        // removed and the size returns to 2. With 0, as in EMPTY, every added key is removed again
        // at once.
        if (size() <= _maxEntries) {
          return false;
        }

        // The entry is dropped in every case; the file goes only when the entry names one and it
        // exists.
        final File file = new File(getDirectory(), _eldest.getValue().fileName);
        final DeleteListener listener = deleteListener;

        if (_eldest.getValue().fileName.length() > 0 && file.exists()) {
          final boolean deleted = file.delete();

          if (listener != null) {
            listener.onDelete(_eldest.getKey(), file.getAbsolutePath(), deleted);
          }
        }

        return true;
      }
    };
  }

  /** The directory of the downloaded files. */
  public String getDirectory() {
    // Depends on AudioApplication.context being set. The path is built fresh on each call, and the
    // directory is not created here.
    return new File(AudioApplication.context.getFilesDir(), "audio_cache").getAbsolutePath();
  }

  public synchronized boolean hasItem(String _key) {
    // containsKey is not an access, so hasItem leaves the LRU order as it is.
    return items.containsKey(_key);
  }

  /** Whether a file has been recorded for the url. */
  public synchronized boolean isStored(String _key) {
    // items.get counts as an access, so even this read moves the entry to the most recent end.
    final CacheItem item = items.get(_key);
    return item != null && item.fileName.length() > 0;
  }

  /** A copy of the url's entry, or the empty one. */
  public synchronized CacheItem getItem(String _key) {
    final CacheItem item = items.get(_key);
    // A missing key gives CacheItem.empty() rather than null.
    return item == null ? CacheItem.empty() : new CacheItem(item);
  }

  /**
   * The full path of the url's file, or "" if it has none. A key the map doesn't hold is taken for a
   * file name in the directory, since the screens look up CacheItem.fileName too.
   */
  public synchronized String getItemPath(String _key) {
    final CacheItem item = items.get(_key);
    // Example: a key "song.mp3" that the map doesn't hold resolves to song.mp3 inside
    // getDirectory(); an entry whose fileName is "" gives "".
    final String name = item == null ? _key : item.fileName;
    return name.length() == 0 ? "" : new File(getDirectory(), name).getAbsolutePath();
  }

  public synchronized void setItemPath(String _key, String _path) {
    // Only the last path segment is kept; getItemPath later rebuilds the full path under
    // getDirectory(). The entry is created if absent.
    item(_key).fileName = new File(_path).getName();
  }

  /** A path in the directory for the url's file, named after the url, that no file or entry has. */
  public synchronized String createItemPath(String _key) {
    // URLUtil.guessFileName takes a name from the url, here with no content disposition or mime
    // type.
    final String name = URLUtil.guessFileName(_key, null, null);
    String candidate = name;

    // A counter prefix is tried until the name is free both on disk and among other keys' entries.
    // Example: if song.mp3 and 1_song.mp3 are taken, the result ends in 2_song.mp3, because each
    // candidate is built from the base name.
    for (int i = 1; new File(getDirectory(), candidate).exists() || isTaken(candidate, _key); i++) {
      candidate = i + "_" + name;
    }

    return new File(getDirectory(), candidate).getAbsolutePath();
  }

  /**
   * Runs under createItemPath's lock. The same key's own entry may keep its name, so a url whose
   * file is gone can get its current name back.
   */
  private boolean isTaken(String _fileName, String _key) {
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      if (!entry.getKey().equals(_key) && entry.getValue().fileName.equals(_fileName)) {
        return true;
      }
    }

    return false;
  }

  public synchronized String getItemFileName(String _key) {
    final CacheItem item = items.get(_key);
    return item == null ? "" : item.fileName;
  }

  public synchronized CacheItem.CacheState getItemStatus(String _key) {
    final CacheItem item = items.get(_key);
    // A url the map doesn't hold reports NONE rather than null.
    return item == null ? CacheItem.CacheState.NONE : item.state;
  }

  /**
   * The lock covers only the write; statusChanged runs after the lock is released.
   */
  public void setItemStatus(String _key, CacheItem.CacheState _state) {
    synchronized (this) {
      item(_key).state = _state;
    }

    statusChanged(_key, _state);
  }

  /** Sets the url's state and its position. */
  public void setItemStatusAt(String _key, int _position, CacheItem.CacheState _state) {
    // Position and state change under one lock, so no reader sees one without the other.
    synchronized (this) {
      final CacheItem item = item(_key);
      item.position = _position;
      item.state = _state;
    }

    statusChanged(_key, _state);
  }

  public synchronized void setItemDownloaded(String _key, boolean _downloaded) {
    item(_key).downloaded = _downloaded;
  }

  public synchronized void setItemPosition(String _key, int _position) {
    item(_key).position = _position;
  }

  /** Takes in the other map's entries; they replace those of the same urls. */
  public void mergeFrom(AudioCacheMap _other) {
    // The other map's entries are copied under its own lock, which is released before this map's
    // lock is taken. The two locks are never held together, so merging a into b while b merges
    // into a cannot deadlock. No status listener is called.
    final List<Map.Entry<String, CacheItem>> entries;

    synchronized (_other) {
      entries = new ArrayList<>(_other.items.entrySet());
    }

    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : entries) {
        // Entries arrive in the other map's LRU order, so its most recent become most recent here.
        // Any beyond this map's limit evict the oldest entries together with their files.
        items.put(entry.getKey(), new CacheItem(entry.getValue()));
      }
    }
  }

  /** The url's entry, made if the map has none. */
  private CacheItem item(String _key) {
    // Callers hold the lock. A new entry can evict the eldest at once, and with a limit of 0 the
    // returned entry is already out of the map.
    CacheItem item = items.get(_key);

    if (item == null) {
      item = new CacheItem();
      items.put(_key, item);
    }

    return item;
  }

  private void statusChanged(String _key, CacheItem.CacheState _state) {
    // The listener is read once into a local, so a concurrent change to null cannot fall between
    // the check and the call.
    final StatusListener listener = statusListener;

    if (listener != null) {
      listener.onStatusChanged(_key, _state);
    }
  }

  /** Writes the entries, least recently used first: their count, then each url, file name, downloaded flag, state and position. */
  synchronized void writeTo(File _file) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(_file)))) {
      // The count comes first so readFrom knows how many records follow. writeUTF throws
      // UTFDataFormatException, an IOException, for a string over 65535 encoded bytes.
      out.writeInt(items.size());

      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        out.writeUTF(entry.getKey());
        out.writeUTF(entry.getValue().fileName);
        out.writeBoolean(entry.getValue().downloaded);
        // The state is stored by enum name, so renaming a CacheState constant makes valueOf throw
        // IllegalArgumentException when reading older files.
        out.writeUTF(entry.getValue().state.name());
        out.writeInt(entry.getValue().position);
      }
    }
  }

  /** Adds the entries that writeTo wrote. */
  synchronized void readFrom(File _file) throws IOException {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(_file)))) {
      // Records merge into whatever the map holds, in file order, so the file's least recently
      // used become the eldest here. A count of zero or less reads nothing. A truncated file
      // throws EOFException after the earlier records have already been applied.
      for (int count = in.readInt(); count > 0; count--) {
        final CacheItem item = item(in.readUTF());
        item.fileName = in.readUTF();
        item.downloaded = in.readBoolean();
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
        item.position = in.readInt();
      }
    }
  }
}

/*
 * An immutable value that StreamInfoTask builds from the page's seven fields; with a
 * package-private constructor, code in other packages gets instances only from the task or from
 * empty().
 */
package com.syriVan;

/**
 * A live stream's statistics as its server's status page gives them: whether the stream is online,
 * the listener counts, the bitrate and the title it is playing.
 */
public class StreamStats {
  /**
   * One shared instance with zero counts and an empty title; empty() always returns this same
   * object.
   */
  private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

  public final int currentListeners;
  /** Nonzero while the stream is online. */
  public final int online;
  public final int peakListeners;
  public final int maxListeners;
  /** The server's count of unique listeners, which the screens show after the current ones. */
  public final int uniqueListeners;
  /** In kbps. */
  public final int bitrate;
  private final String songTitle;

  /**
   * The arguments follow the page's order: current, online, peak, max, unique, bitrate, title.
   */
  StreamStats(int _currentListeners, int _online, int _peakListeners, int _maxListeners, int _uniqueListeners, int _bitrate, String _songTitle) {
    currentListeners = _currentListeners;
    online = _online;
    peakListeners = _peakListeners;
    maxListeners = _maxListeners;
    uniqueListeners = _uniqueListeners;
    bitrate = _bitrate;
    songTitle = _songTitle;
  }

  /** The stats shown when there are none; the screens tell them apart by identity. */
  public static StreamStats empty() {
    return EMPTY;
  }

  /** The title the stream is playing, empty when the server gives none. */
  public String getSongTitle() {
    return songTitle;
  }
}

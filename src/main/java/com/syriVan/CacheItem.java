/*
 * Holds the per-url state that the download cache keeps, with a copy constructor for a snapshot
 * that later changes to the entry don't affect.
 */
package com.syriVan;

/**
 * One entry of the download cache: the name of its file in the cache directory, whether that file is
 * there (downloaded), the entry's state, and its resume position.
 */
public class CacheItem {
  /** The states of an entry: those of its download, then those the screens set while it plays. */
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  /**
   * One instance serves every miss, so a change to its fields would show in every empty() result.
   */
  private static final CacheItem EMPTY = new CacheItem();

  public String fileName = "";
  public boolean downloaded;
  public CacheState state = CacheState.NONE;
  int position;

  CacheItem() {
  }

  CacheItem(CacheItem _other) {
    fileName = _other.fileName;
    downloaded = _other.downloaded;
    state = _other.state;
    position = _other.position;
  }

  /** The entry of a url the cache doesn't hold: one shared instance. */
  public static CacheItem empty() {
    return EMPTY;
  }
}

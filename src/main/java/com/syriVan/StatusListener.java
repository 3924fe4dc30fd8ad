/*
 * One callback, taking the entry's key and its new state.
 */
package com.syriVan;

/** Hears of each status change of a download cache entry. */
public interface StatusListener {
  void onStatusChanged(String _key, CacheItem.CacheState _state);
}

/*
 * One callback that delivers title, artist, album and year together as strings.
 */
package com.syriVan;

/** Receives a file's tags from AssetInfoTask or FileInfoTask; a tag that can't be read is null. */
public interface TrackInfoListener {
  void onTrackInfo(String _title, String _artist, String _album, String _year);
}

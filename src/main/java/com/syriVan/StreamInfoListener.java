/*
 * A single callback that StreamInfoTask calls from onPostExecute.
 */
package com.syriVan;

/** Receives a live stream's statistics from StreamInfoTask, or null when they can't be had. */
public interface StreamInfoListener {
  void onStreamInfo(StreamStats _stats);
}

/*
 * Listener tied to one activity and one AudioItem. Stream stats go straight to showTrackInfo,
 * while status reports can only store a url in lastFailedStreamUrl.
 */
package com.syriVan;

final class Audio474332_StreamInfoCallback
implements StreamInfoListener {
   final Audio474332 activity;
   final AudioItem item;

   Audio474332_StreamInfoCallback(Audio474332 audioActivity, AudioItem audioItem) {
      this.activity = audioActivity;
      this.item = audioItem;
   }

   @Override
   public final void onStreamInfo(StreamStats streamStats) {
      // The item captured at construction, not anything inside streamStats, tells showTrackInfo
      // which track the stats belong to.
      this.activity.showTrackInfo(this.item, streamStats);
   }

   public final void onStatus(String url, int statusCode) {
      // Only status codes -3 and -1 keep the url, as the activity's lastFailedStreamUrl; every
      // other code is dropped.
      if (statusCode != -3 && statusCode != -1) return;
      this.activity.lastFailedStreamUrl = url;
   }
}

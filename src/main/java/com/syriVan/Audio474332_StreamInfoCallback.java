package com.syriVan;

final class Audio474332_StreamInfoCallback
implements StreamInfoListener {
   final Audio474332 owner;
   final AudioItem item;

   Audio474332_StreamInfoCallback(Audio474332 audio474332, AudioItem audioItem) {
      this.owner = audio474332;
      this.item = audioItem;
   }

   @Override
   public final void onStreamInfo(StreamStats streamStats) {
      this.owner.showTrackInfo(this.item, streamStats);
   }

   public final void onStatus(String string2, int n2) {
      // Only status codes -3 and -1 keep the string, as the owner's lastHtml; every other code is
      // dropped.
      if (n2 != -3 && n2 != -1) return;
      this.owner.lastHtml = string2;
   }
}

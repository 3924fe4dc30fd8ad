package com.syriVan;

final class Audio474332_AssetOpenFailureRunnable
implements Runnable {
   final Audio474332 owner;
   final AudioItem item;

   Audio474332_AssetOpenFailureRunnable(Audio474332 audio474332, AudioItem audioItem) {
      this.owner = audio474332;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.infoTask = null;
      this.owner.pendingItem = null;
      // Gives the same result as the null-metadata path of the track info callback, except that
      // the dialog is prepared before the fields are set.
      this.owner.infoScrollY = 0;
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}

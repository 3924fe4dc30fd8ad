/*
 * Shows a reduced track-info dialog for one AudioItem. It removes dialog 3, drops the pending task
 * and item, then opens dialog 2 filled from the item alone.
 */
package com.syriVan;

final class Audio474332_AssetOpenFailureRunnable
implements Runnable {
   final Audio474332 activity;
   final AudioItem item;

   Audio474332_AssetOpenFailureRunnable(Audio474332 audioActivity, AudioItem audioItem) {
      this.activity = audioActivity;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Both are cleared before dialog 2 opens, just as Audio474332_TrackInfoCallback does.
      this.activity.infoTask = null;
      this.activity.pendingItem = null;
      // Shows the info dialog with only the track's title and description.
      this.activity.infoScrollY = 0;
      this.activity.infoTitle = this.item.title;
      // Empty strings, not null, go into the fields that no lookup filled.
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
      this.activity.infoShoutcast = "";
      this.activity.infoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}

package com.syriVan;

final class Audio474332_TrackInfoCallback
implements TrackInfoListener {
   final Audio474332 owner;
   final AudioItem item;

   Audio474332_TrackInfoCallback(Audio474332 audio474332, AudioItem audioItem) {
      this.owner = audio474332;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(String title, String artist, String album, String year) {
      // Clears dialog 3 and the progress before filling the fields. A tag that can't be read is
      // null, which hides its section, so no earlier track's values remain; showingTrackInfo is
      // set before dialog 2 is shown.
      this.owner.removeDialog(3);
      this.owner.infoTask = null;
      this.owner.pendingItem = null;
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = artist;
      this.owner.infoAlbum = album;
      this.owner.infoYear = year;
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      this.owner.showingTrackInfo = true;
      this.owner.infoScrollY = 0;
      this.owner.showDialog(2);
   }
}

package com.syriVan;

final class Audio474332$17
implements TrackInfoCallback {
   final Audio474332 owner;
   final AudioItem item;

   Audio474332$17(Audio474332 audio474332, AudioItem audioItem) {
      this.owner = audio474332;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackMetadata trackMetadata) {
      // Clears dialog 3 and the progress before filling the fields. Null metadata blanks artist,
      // album and year so no earlier track's values remain, and showingTrackInfo is set before
      // dialog 2 is shown.
      this.owner.removeDialog(3);
      Audio474332.dismissProgress(this.owner);
      this.owner.infoTitle = this.item.title;
      if (trackMetadata != null) {
         this.owner.infoArtist = trackMetadata.artist;
         this.owner.infoAlbum = trackMetadata.album;
         this.owner.infoYear = trackMetadata.year;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoYear = "";
      }
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      Audio474332.updateTrackInfoViews(this.owner);
      this.owner.showingTrackInfo = true;
      Audio474332.prepareTrackInfoDialog(this.owner);
      this.owner.showDialog(2);
   }
}

/*
 * Turns the tags read for one AudioItem into the track-info dialog. The artist, album and year
 * tags fill their fields, while the title and description come from the item.
 */
package com.syriVan;

final class Audio474332_TrackInfoCallback
implements TrackInfoListener {
   final Audio474332 activity;
   final AudioItem item;

   Audio474332_TrackInfoCallback(Audio474332 audioActivity, AudioItem audioItem) {
      this.activity = audioActivity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(String title, String artist, String album, String year) {
      // Clears dialog 3 and the progress before filling the fields. A tag that can't be read is
      // null, which hides its section, so no earlier track's values remain; showingTrackInfo is
      // set before dialog 2 is shown.
      this.activity.removeDialog(3);
      this.activity.infoTask = null;
      this.activity.pendingItem = null;
      // The title argument is ignored, so item.title is always what dialog 2 shows.
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = artist;
      this.activity.infoAlbum = album;
      this.activity.infoYear = year;
      // Shoutcast text is blanked so that no value from an earlier stream lookup remains.
      this.activity.infoShoutcast = "";
      this.activity.infoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      // The scroll position resets to the top for each new track.
      this.activity.infoScrollY = 0;
      this.activity.showDialog(2);
   }
}

package com.syriVan;

/**
 * Fills and shows track-info dialog 2 for the captured item, replacing dialog 3.
 */
final class Audio474370_TrackInfoCallback implements TrackInfoListener {

    final Audio474370 this$0;
    final AudioItem val$item;

    Audio474370_TrackInfoCallback(Audio474370 Audio474370, AudioItem audioitem) {
        this$0 = Audio474370;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        // Dialog 3 is dismissed and discarded before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = artist;
        this$0.trackInfoAlbum = album;
        this$0.trackInfoYear = year;
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // All fields must be assigned before showDialog(2), whose onPrepareDialog binds them.
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}

package com.syriVan;

/**
 * Fills and shows track-info dialog 2 for the captured item, replacing dialog 3.
 */
final class Audio474370$17 implements TrackInfoCallback {

    final Audio474370 this$0;
    final AudioItem val$item;

    Audio474370$17(Audio474370 Audio474370, AudioItem audioitem) {
        this$0 = Audio474370;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata) {
        // Dialog 3 is dismissed and discarded before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // With no metadata, the fields are set to empty strings so bindTrackInfo never binds
        // nulls.
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // All fields must be assigned before binding. prepareTrackInfoDialog runs afterwards, just
        // before the dialog is shown.
        this$0.bindTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}

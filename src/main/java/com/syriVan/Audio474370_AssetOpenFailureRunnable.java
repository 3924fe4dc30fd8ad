package com.syriVan;

/**
 * Shows dialog 2 with only the item's title and description, and leaves the other fields empty.
 */
final class Audio474370_AssetOpenFailureRunnable implements Runnable {

    final Audio474370 this$0;
    final AudioItem val$item;

    Audio474370_AssetOpenFailureRunnable(Audio474370 Audio474370, AudioItem audioitem) {
        this$0 = Audio474370;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

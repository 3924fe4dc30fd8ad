/*
 * Runnable for the Audio474370 screen that replaces dialog 3 with a dialog 2 built only from the
 * captured AudioItem.
 */
package com.syriVan;

/**
 * Shows dialog 2 with only the item's title and description, and leaves the other fields empty.
 */
final class Audio474370_AssetOpenFailureRunnable implements Runnable {

    final Audio474370 activity;
    final AudioItem item;

    Audio474370_AssetOpenFailureRunnable(Audio474370 audioActivity, AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Unlike Audio474370_TrackInfoCallback, this leaves pendingInfoTask and pendingItem as
        // they are.
        activity.removeDialog(3);
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        // Empty strings overwrite any artist, album, year or shoutcast text left from a previous
        // lookup.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

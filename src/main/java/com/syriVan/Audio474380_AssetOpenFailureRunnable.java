/*
 * Closes DIALOG_TRACK_INFO_WAIT and clears trackInfoTask and pendingItem before opening
 * DIALOG_TRACK_INFO from the captured AudioItem.
 */
package com.syriVan;

/**
 * Shows the info dialog with only the item's title and description; the other fields are blanked.
 */
final class Audio474380_AssetOpenFailureRunnable implements Runnable {

	final Audio474380 activity;
	final AudioItem item;

	Audio474380_AssetOpenFailureRunnable(Audio474380 audioActivity, AudioItem audioItem) {
		this.activity = audioActivity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio474380.DIALOG_TRACK_INFO_WAIT);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		// Clear artist, album, year and shoutcast.
		activity.trackInfoTitle = item.title;
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    	activity.trackInfoShoutcast = "";
    	// The description comes from the item, as in Audio474380_TrackInfoCallback, so both paths
    	// show it.
    	activity.trackInfoDescription = item.description;
    	// The scroll position resets to the top before the dialog opens.
    	activity.trackInfoScrollY = 0;
    	activity.showingTrackInfo = true;
    	activity.showDialog(Audio474380.DIALOG_TRACK_INFO);
    }
}

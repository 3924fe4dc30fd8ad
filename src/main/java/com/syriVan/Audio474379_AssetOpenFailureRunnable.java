/*
 * Closes the lookup's waiting dialog and opens DIALOG_TRACK_INFO filled only from the captured
 * AudioItem, after clearing infoTask and pendingItem.
 */
package com.syriVan;

final class Audio474379_AssetOpenFailureRunnable implements Runnable {
	final Audio474379 activity;
	final AudioItem item;

	Audio474379_AssetOpenFailureRunnable(Audio474379 audioActivity, AudioItem audioItem) {
		this.activity = audioActivity; this.item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description, with every metadata field
		// blank.
		activity.removeDialog(Audio474379.DIALOG_GETTING_TRACK_INFO);
		// Clearing infoTask and pendingItem matches Audio474379_TrackInfoCallback, so neither
		// ending leaves a lookup pending.
		activity.infoTask = null; activity.pendingItem = null; activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio474379.DIALOG_TRACK_INFO);
	}
}

/*
 * Turns the tags read for one AudioItem into DIALOG_TRACK_INFO. It removes the waiting dialog and
 * clears the pending lookup, then fills artist, album and year from the tags and title and
 * description from the item.
 */
package com.syriVan;

final class Audio474379_TrackInfoCallback implements TrackInfoListener {
	final Audio474379 activity;
	final AudioItem item;

	Audio474379_TrackInfoCallback(Audio474379 audioActivity, AudioItem audioItem) {
		this.activity = audioActivity; this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(String title, String artist, String album, String year) {
		activity.removeDialog(Audio474379.DIALOG_GETTING_TRACK_INFO);
		activity.infoTask = null; activity.pendingItem = null; activity.trackInfoScrollY = 0;
		// The title parameter is ignored in favour of item.title.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = artist;
		activity.trackInfoAlbum = album;
		activity.trackInfoYear = year;
		// Shoutcast is blanked because this callback receives no shoutcast text.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio474379.DIALOG_TRACK_INFO);
	}
}

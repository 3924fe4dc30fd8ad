/*
 * Fills Audio474380's track-info fields for one AudioItem and shows DIALOG_TRACK_INFO. It closes
 * the wait dialog, clears trackInfoTask and pendingItem, and takes artist, album and year from the
 * tags.
 */
package com.syriVan;

final class Audio474380_TrackInfoCallback implements TrackInfoListener {

	final Audio474380 activity;
	final AudioItem item;

	Audio474380_TrackInfoCallback(Audio474380 audioActivity, AudioItem audioItem) {
		this.activity = audioActivity;
		this.item = audioItem;
	}

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
    	activity.removeDialog(Audio474380.DIALOG_TRACK_INFO_WAIT);
    	activity.trackInfoTask = null;
    	activity.pendingItem = null;
    	// The title parameter is unused; item.title is shown.
    	activity.trackInfoTitle = item.title;
    	// A tag the file lacks is null, so the dialog never shows values left from a previous track.
    	activity.trackInfoArtist = artist;
    	activity.trackInfoAlbum = album;
    	activity.trackInfoYear = year;
    	// This callback never supplies shoutcast text.
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	// The scroll position resets so each track's info opens at the top.
    	activity.trackInfoScrollY = 0;
    	activity.showingTrackInfo = true;
    	activity.showDialog(Audio474380.DIALOG_TRACK_INFO);
    }
}

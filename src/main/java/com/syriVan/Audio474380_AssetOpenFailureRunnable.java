package com.syriVan;

/**
 * Shows the info dialog with only the item's title and description; the other fields are blanked.
 */
final class Audio474380_AssetOpenFailureRunnable implements Runnable {

	final Audio474380 audio;
	final AudioItem item;

	Audio474380_AssetOpenFailureRunnable(Audio474380 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		// Clear artist, album, year and shoutcast.
		audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.trackInfoScrollY = 0;
    	audio.showingTrackInfo = true;
    	audio.showDialog(2); // Display the track information dialog.
    }
}

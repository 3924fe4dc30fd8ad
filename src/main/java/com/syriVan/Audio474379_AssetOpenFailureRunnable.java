package com.syriVan;

final class Audio474379_AssetOpenFailureRunnable implements Runnable {
	final Audio474379 audio;
	final AudioItem item;

	Audio474379_AssetOpenFailureRunnable(Audio474379 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description, with every metadata field
		// blank.
		audio.removeDialog(3);
		audio.infoTask = null; audio.pendingItem = null; audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

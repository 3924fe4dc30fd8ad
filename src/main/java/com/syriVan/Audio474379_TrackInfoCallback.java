package com.syriVan;

final class Audio474379_TrackInfoCallback implements TrackInfoListener {
	final Audio474379 audio;
	final AudioItem item;

	Audio474379_TrackInfoCallback(Audio474379 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String artist, String album, String year) {
		// Dialog 3 is closed before dialog 2 opens with the new info.
		audio.removeDialog(3);
		audio.infoTask = null; audio.pendingItem = null; audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = artist;
		audio.trackInfoAlbum = album;
		audio.trackInfoYear = year;
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

package com.syriVan;

final class Audio474379$17 implements TrackInfoCallback {
	final Audio474379 audio;
	final AudioItem item;

	Audio474379$17(Audio474379 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackMetadata) {
		// Dialog 3 is closed before dialog 2 opens with the new info.
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.hideTrackInfoDialog();
		audio.showDialog(2);
	}
}

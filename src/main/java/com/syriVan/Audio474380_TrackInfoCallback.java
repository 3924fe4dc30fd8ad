package com.syriVan;

final class Audio474380_TrackInfoCallback implements TrackInfoListener {

	final Audio474380 audio;
	final AudioItem item;

	Audio474380_TrackInfoCallback(Audio474380 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
    	audio.removeDialog(3);
    	audio.trackInfoTask = null;
    	audio.pendingItem = null;
    	audio.trackInfoTitle = item.title;
    	// A tag the file lacks is null, so the dialog never shows values left from a previous track.
    	audio.trackInfoArtist = artist;
    	audio.trackInfoAlbum = album;
    	audio.trackInfoYear = year;
    	// This callback never supplies shoutcast text.
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.trackInfoScrollY = 0;
    	audio.showingTrackInfo = true;
    	audio.showDialog(2);
    }
}

package com.syriVan;

final class Audio474380$17 implements TrackInfoCallback {

	final Audio474380 audio;
	final AudioItem item;

	Audio474380$17(Audio474380 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
    	audio.removeDialog(3);
    	audio.updateTagInfoCheckbox();
    	audio.trackInfoTitle = item.title;
    	// Null metadata blanks artist, album and year, so the dialog never shows values left from
    	// a previous track.
    	if (metadata != null)
    	{
    		audio.trackInfoArtist = metadata.artist;
    		audio.trackInfoAlbum = metadata.album;
    		audio.trackInfoYear = metadata.year;
    	} else
    	{
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	// Cleared in both branches; this callback never supplies shoutcast text.
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.setStreamInfoRadioButtons();
    	audio.showingTrackInfo = true;
    	audio.updateStreamInfoRadioButtons();
    	audio.showDialog(2);
    }
}

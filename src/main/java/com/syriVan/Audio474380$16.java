package com.syriVan;

/**
 * Forwards stream stats for one item to the activity.
 */
final class Audio474380$16 implements HttpTrackInfoTask.LoadListener {

	final Audio474380 audio;
	final AudioItem item;

	Audio474380$16(Audio474380 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}

    @Override
	public final void onStatsLoaded(StreamStats streamstats) {
		audio.showStreamInfo(item, streamstats);
	}

    @Override
    public final void onResult(String s, int result) {
    	// Keep the text for results -3 and -1.
    	if (result == -3 || result == -1) {
    		// Other result codes leave lastBadHtml unchanged, so it keeps the text of the last -3
    		// or -1 result.
    		audio.lastBadHtml = s;
    	}
    }
}

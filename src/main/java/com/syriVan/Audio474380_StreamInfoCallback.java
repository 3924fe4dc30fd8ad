package com.syriVan;

/**
 * Forwards stream stats for one item to the activity.
 */
final class Audio474380_StreamInfoCallback implements StreamInfoListener {

	final Audio474380 audio;
	final AudioItem item;

	Audio474380_StreamInfoCallback(Audio474380 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}

    @Override
	public final void onStreamInfo(StreamStats streamstats) {
		// Stats that can't be had mark the location, so the next lookup for it skips the request.
		if (streamstats == null) {
			audio.lastBadHtml = item.url;
		}
		audio.onTrackInfoLoaded(item, streamstats);
	}
}

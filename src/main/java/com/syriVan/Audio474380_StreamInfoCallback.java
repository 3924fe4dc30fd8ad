/*
 * Passes the stats, null included, to onTrackInfoLoaded. When they are null, it first stores the
 * item's url in lastFailedStreamUrl.
 */
package com.syriVan;

/**
 * Forwards stream stats for one item to the activity.
 */
final class Audio474380_StreamInfoCallback implements StreamInfoListener {

	final Audio474380 activity;
	final AudioItem item;

	Audio474380_StreamInfoCallback(Audio474380 audioActivity, AudioItem audioItem) {
		this.activity = audioActivity;
		this.item = audioItem;
	}

    @Override
	public final void onStreamInfo(StreamStats stats) {
		// Stats that can't be had mark the location, so the next lookup for it skips the request.
		if (stats == null) {
			activity.lastFailedStreamUrl = item.url;
		}
		// Unlike Audio474370's callback, null stats are passed on as they are, not replaced.
		activity.onTrackInfoLoaded(item, stats);
	}
}

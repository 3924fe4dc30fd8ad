/*
 * Per-item stream listener for Audio474379. Stats go to showTrackInfo unchanged, and onError can
 * store its html argument as lastFailedStreamUrl.
 */
package com.syriVan;

final class Audio474379_StreamInfoCallback implements StreamInfoListener {
	final Audio474379 activity;
	final AudioItem item;

	Audio474379_StreamInfoCallback(Audio474379 audioActivity, AudioItem audioItem) {
		this.activity = audioActivity; this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamStats stats) {
		activity.showTrackInfo(item, stats);
	}

	public final void onError(String html, int decoderStatus) {
		// Only statuses -3 and -1 are recorded. Other errors are dropped without a trace.
		if (decoderStatus == -3 || decoderStatus == -1) {
			activity.lastFailedStreamUrl = html;
		}
	}
}

package com.syriVan;

final class Audio474379_StreamInfoCallback implements StreamInfoListener {
	final Audio474379 audio;
	final AudioItem item;

	Audio474379_StreamInfoCallback(Audio474379 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamStats stats) {
		audio.showTrackInfo(item, stats);
	}

	public final void onError(String html, int decoderStatus) {
		// Only decoder statuses -3 and -1 keep the HTML. Other errors are dropped without a trace.
		if (decoderStatus == -3 || decoderStatus == -1) {
			audio.lastBadHtml = html;
		}
	}
}

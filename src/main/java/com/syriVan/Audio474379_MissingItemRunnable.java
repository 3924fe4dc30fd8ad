package com.syriVan;

import android.widget.Toast;

final class Audio474379_MissingItemRunnable implements Runnable {
	final Audio474379 audio;

	Audio474379_MissingItemRunnable(Audio474379 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed and only a toast follows. No track info dialog opens.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

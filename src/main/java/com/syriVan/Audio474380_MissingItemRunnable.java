package com.syriVan;

import android.widget.Toast;

final class Audio474380_MissingItemRunnable implements Runnable {

	final Audio474380 audio;

	Audio474380_MissingItemRunnable(Audio474380 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        // Closes dialog 3 and shows a long toast in place of the info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes DIALOG_GETTING_TRACK_INFO and shows a long toast; infoTask and pendingItem keep their
 * values.
 */
package com.syriVan;

import android.widget.Toast;

final class Audio474379_MissingItemRunnable implements Runnable {
	final Audio474379 activity;

	Audio474379_MissingItemRunnable(Audio474379 audioActivity) {
		this.activity = audioActivity;
	}

	@Override
	public final void run() {
		// Only a toast follows. No track info dialog opens.
		activity.removeDialog(Audio474379.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Removes DIALOG_TRACK_INFO_WAIT and reports the failure with a long toast, leaving trackInfoTask
 * and pendingItem unchanged.
 */
package com.syriVan;

import android.widget.Toast;

final class Audio474380_MissingItemRunnable implements Runnable {

	final Audio474380 activity;

	Audio474380_MissingItemRunnable(Audio474380 audioActivity) {
		this.activity = audioActivity;
	}

	@Override
	public final void run() {
        // Shows a toast in place of the info dialog.
        activity.removeDialog(Audio474380.DIALOG_TRACK_INFO_WAIT);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

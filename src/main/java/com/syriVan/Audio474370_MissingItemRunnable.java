/*
 * Holds only the activity, since the toast needs no item data. pendingInfoTask and pendingItem are
 * not touched.
 */
package com.syriVan;

import android.widget.Toast;

/**
 * Handles a failed track-info lookup without opening dialog 2.
 */
final class Audio474370_MissingItemRunnable implements Runnable {

    final Audio474370 activity;

    Audio474370_MissingItemRunnable(Audio474370 audioActivity) {
        activity = audioActivity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first, so only the toast remains visible.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

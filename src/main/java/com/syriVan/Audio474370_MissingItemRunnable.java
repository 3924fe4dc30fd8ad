package com.syriVan;

import android.widget.Toast;

/**
 * Handles a failed track-info lookup without opening dialog 2.
 */
final class Audio474370_MissingItemRunnable implements Runnable {

    final Audio474370 this$0;

    Audio474370_MissingItemRunnable(Audio474370 Audio474370) {
        this$0 = Audio474370;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first, so only the toast remains visible.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

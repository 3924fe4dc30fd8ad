/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast. Unlike the other runnables, it
 * neither clears infoTask and pendingItem nor opens dialog 2.
 */
package com.syriVan;

import android.widget.Toast;

final class Audio474332_MissingItemRunnable
implements Runnable {
   final Audio474332 activity;

   Audio474332_MissingItemRunnable(Audio474332 audioActivity) {
      this.activity = audioActivity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

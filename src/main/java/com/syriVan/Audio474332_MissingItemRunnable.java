package com.syriVan;

import android.widget.Toast;

final class Audio474332_MissingItemRunnable
implements Runnable {
   final Audio474332 owner;

   Audio474332_MissingItemRunnable(Audio474332 audio474332) {
      this.owner = audio474332;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}

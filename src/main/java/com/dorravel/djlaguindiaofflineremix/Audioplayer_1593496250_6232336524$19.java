/*
 * Removes dialog 3 and then shows a long toast saying that the track info could not be fetched.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.widget.Toast;

final class Audioplayer_1593496250_6232336524$19 implements Runnable {
   final Audioplayer_1593492682_a474f4c262 outer;

   Audioplayer_1593496250_6232336524$19(Audioplayer_1593492682_a474f4c262 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

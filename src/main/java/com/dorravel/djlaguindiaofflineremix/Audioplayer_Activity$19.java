/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained; unlike the other
 * runnables, it needs no item.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable{
  final Audioplayer_1593492682_a474f4c262 player;

  Audioplayer_Activity$19(Audioplayer_1593492682_a474f4c262 activity)
  {
    this.player = activity;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

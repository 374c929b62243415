/*
 * Shows the item's title and duration with artist, album, genre and extra left empty. It follows
 * the same steps as the null-info path of the track-info callback, except that it fetches the
 * background image before setting the fields.
 */
package com.dorravel.djlaguindiaofflineremix;

final class Audioplayer_1593496250_6232336524$18 implements Runnable {
   final Audioplayer_1593492682_a474f4c262 outer;
   final AudioItem item;

   Audioplayer_1593496250_6232336524$18(Audioplayer_1593492682_a474f4c262 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.clearTrackInfo();
      this.outer.fetchCurrentBackgroundImage();
      this.outer.trackTitle = this.item.title;
      this.outer.artist = "";
      this.outer.album = "";
      this.outer.genre = "";
      this.outer.extra = "";
      this.outer.duration = this.item.duration;
      this.outer.updateFragmentTrackInfo();
      this.outer.showTrackInfo = true;
      this.outer.showDialog(2);
   }
}

/*
 * Track-info callback for one item: it removes dialog 3, clears the activity's track fields and
 * fills them from the item and the info. It then refreshes the fragment, fetches the background
 * image and shows dialog 2.
 */
package com.dorravel.djlaguindiaofflineremix;

final class Audioplayer_1593496250_6232336524$17 implements TrackInfoListener {
   final Audioplayer_1593492682_a474f4c262 outer;
   final AudioItem item;

   Audioplayer_1593496250_6232336524$17(Audioplayer_1593492682_a474f4c262 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.clearTrackInfo();
      this.outer.trackTitle = this.item.title;
      // A null info still shows the dialog, with artist, album and genre set to empty strings.
      if(info != null) {
         this.outer.artist = info.artist;
         this.outer.album = info.album;
         this.outer.genre = info.genre;
      } else {
         this.outer.artist = "";
         this.outer.album = "";
         this.outer.genre = "";
      }

      this.outer.extra = "";
      this.outer.duration = this.item.duration;
      // All fields are assigned before this call so the fragment shows the new values.
      this.outer.updateFragmentTrackInfo();
      this.outer.showTrackInfo = true;
      this.outer.fetchCurrentBackgroundImage();
      this.outer.showDialog(2);
   }
}

package com.dorravel.djlaguindiaofflineremix;

final class Audioplayer_1593496250_6232336524$17 implements TrackInfoListener {
   final Audioplayer_1593496250_6232336524 outer;
   final AudioItem item;

   Audioplayer_1593496250_6232336524$17(Audioplayer_1593496250_6232336524 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
      this.outer.removeDialog(3);
      Audioplayer_1593496250_6232336524.access$5300(this.outer);
      this.outer.infoTitle = this.item.title;
      if(info != null) {
         this.outer.infoArtist = info.artist;
         this.outer.infoAlbum = info.album;
         this.outer.infoGenre = info.genre;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoGenre = "";
      }

      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      Audioplayer_1593496250_6232336524.access$5100(this.outer);
      // Set before showDialog so the shown state is already recorded when the dialog appears.
      this.outer.infoShown = true;
      Audioplayer_1593496250_6232336524.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}

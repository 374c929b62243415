package com.dorravel.djlaguindiaofflineremix;

final class Audioplayer_1593496250_6232336524$18 implements Runnable {
   final Audioplayer_1593496250_6232336524 outer;
   final AudioItem item;

   Audioplayer_1593496250_6232336524$18(Audioplayer_1593496250_6232336524 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1593496250_6232336524.access$5300(this.outer);
      Audioplayer_1593496250_6232336524.access$5500(this.outer);
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
      this.outer.infoDescription = this.item.description;
      Audioplayer_1593496250_6232336524.access$5100(this.outer);
      this.outer.infoShown = true;
      this.outer.showDialog(2);
   }
}

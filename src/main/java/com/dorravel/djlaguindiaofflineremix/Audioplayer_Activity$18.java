package com.dorravel.djlaguindiaofflineremix;

final class Audioplayer_Activity$18 implements Runnable{
  final Audioplayer_Activity player;
  final AudioItem item;

  Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem audioItem)
  {
    this.player = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Same steps as the track-info listener, but with no track info. Every field except title and
    // URL is blanked so earlier values do not remain.
    this.player.removeDialog(3);
    Audioplayer_Activity.access$5300(this.player);
    Audioplayer_Activity.access$5500(this.player);
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoYear = "";
    this.player.infoComment = "";
    this.player.infoUrl = this.item.url;
    Audioplayer_Activity.access$5100(this.player);
    this.player.showingTrackInfo = true;
    this.player.showDialog(2);
  }
}

package com.dorravel.djlaguindiaofflineremix;

final class Audioplayer_Activity$18 implements Runnable{
  final Audioplayer_1593492682_a474f4c262 player;
  final AudioItem item;

  Audioplayer_Activity$18(Audioplayer_1593492682_a474f4c262 activity, AudioItem audioItem)
  {
    this.player = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Same steps as the track-info listener, but with no track info. Every field except title and
    // duration is blanked so earlier values do not remain.
    this.player.removeDialog(3);
    this.player.clearTrackInfo();
    this.player.fetchCurrentBackgroundImage();
    this.player.trackTitle = this.item.title;
    this.player.artist = "";
    this.player.album = "";
    this.player.genre = "";
    this.player.extra = "";
    this.player.duration = this.item.duration;
    this.player.updateFragmentTrackInfo();
    this.player.showTrackInfo = true;
    this.player.showDialog(2);
  }
}

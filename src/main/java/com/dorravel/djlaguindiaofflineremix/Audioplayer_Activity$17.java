package com.dorravel.djlaguindiaofflineremix;

final class Audioplayer_Activity$17 implements TrackInfoListener{
  final Audioplayer_1593492682_a474f4c262 player;
  final AudioItem item;

  Audioplayer_Activity$17(Audioplayer_1593492682_a474f4c262 activity, AudioItem audioItem)
  {
    this.player = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.player.removeDialog(3);
    this.player.clearTrackInfo();
    this.player.trackTitle = this.item.title;
    // Without track info, artist, album and genre are blanked so values from an earlier item are
    // not shown.
    if (trackInfo != null)
    {
      this.player.artist = trackInfo.artist;
      this.player.album = trackInfo.album;
      this.player.genre = trackInfo.genre;
    }
    else
    {
      this.player.artist = "";
      this.player.album = "";
      this.player.genre = "";
    }
    // The extra field is always cleared, and title and duration always come from the item.
    this.player.extra = "";
    this.player.duration = this.item.duration;
    this.player.updateFragmentTrackInfo();
    this.player.showTrackInfo = true;
    this.player.fetchCurrentBackgroundImage();
    this.player.showDialog(2);
  }
}

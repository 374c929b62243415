package com.dorravel.djlaguindiaofflineremix;

final class Audioplayer_Activity$17 implements TrackInfoListener{
  final Audioplayer_Activity player;
  final AudioItem item;

  Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem audioItem)
  {
    this.player = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.player.removeDialog(3);
    Audioplayer_Activity.access$5300(this.player);
    this.player.infoTitle = this.item.title;
    // Without track info, artist, album and year are blanked so values from an earlier item are
    // not shown.
    if (trackInfo != null)
    {
      this.player.infoArtist = trackInfo.artist;
      this.player.infoAlbum = trackInfo.album;
      this.player.infoYear = trackInfo.year;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoYear = "";
    }
    // The comment is always cleared, and title and URL always come from the item.
    this.player.infoComment = "";
    this.player.infoUrl = this.item.url;
    Audioplayer_Activity.access$5100(this.player);
    this.player.showingTrackInfo = true;
    Audioplayer_Activity.access$5500(this.player);
    this.player.showDialog(2);
  }
}

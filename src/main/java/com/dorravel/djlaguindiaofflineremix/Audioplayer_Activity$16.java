package com.dorravel.djlaguindiaofflineremix;

final class Audioplayer_Activity$16 implements Fetcher.FetchListener{
  final Audioplayer_Activity player;
  final AudioItem item;

  Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem audioItem)
  {
    this.player = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(ItemResult paramItemResult)
  {
    Audioplayer_Activity.access$3300(this.player, this.item, paramItemResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only statuses -3 and -1 keep the message in errorMessage; all other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.player.errorMessage = paramString;
  }
}

package com.dorravel.djlaguindiaofflineremix;

final class Audioplayer_Activity$16 implements Fetcher.FetchListener{
  final Audioplayer_1593492682_a474f4c262 player;
  final AudioItem item;

  Audioplayer_Activity$16(Audioplayer_1593492682_a474f4c262 activity, AudioItem audioItem)
  {
    this.player = activity;
    this.item = audioItem;
  }

  @Override
  public final void onFetched(ItemResult paramItemResult)
  {
    this.player.fetchFinished(this.item, paramItemResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only statuses -3 and -1 keep the message in errorMessage; all other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.player.fetchErrorMessage = paramString;
  }
}

/*
 * Callback bound to one player and one audio item: a successful fetch hands the result and that
 * item to the player's fetchFinished, while errors at most record a message on the player.
 */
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
  public final void onFetched(ItemResult result)
  {
    this.player.fetchFinished(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only statuses -3 and -1 keep the message in fetchErrorMessage; all other codes are ignored.
    if ((code == -3) || (code == -1))
      this.player.fetchErrorMessage = message;
  }
}

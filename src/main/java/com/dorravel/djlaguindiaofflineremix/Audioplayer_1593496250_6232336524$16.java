/*
 * Fetch callback for one item: on success it hands the item and its result to the activity's
 * fetchFinished; on error it may store the message.
 */
package com.dorravel.djlaguindiaofflineremix;

final class Audioplayer_1593496250_6232336524$16 implements Fetcher.FetchListener {
   final Audioplayer_1593492682_a474f4c262 outer;
   final AudioItem item;

   Audioplayer_1593496250_6232336524$16(Audioplayer_1593492682_a474f4c262 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onFetched(ItemResult result) {
      this.outer.fetchFinished(this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message; any other error code is ignored.
      if(code == -3 || code == -1) {
         this.outer.fetchErrorMessage = message;
      }

   }
}

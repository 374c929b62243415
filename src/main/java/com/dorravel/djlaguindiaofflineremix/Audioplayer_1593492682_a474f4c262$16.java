package com.dorravel.djlaguindiaofflineremix;

/**
 * Binds a fetch result to the AudioItem it was requested for.
 */
final class AudioItemFetchHandler
    implements Fetcher.FetchListener
{

    @Override
    public final void onFetched(ItemResult result)
    {
        mAudioPlayer.fetchFinished(item, result);
    }

    @Override
    public final void onError(String error, int err_code)
    {
        // Only codes -3 and -1 keep the message. All other error codes are dropped.
        if(err_code == -3 || err_code == -1)
            mAudioPlayer.fetchErrorMessage = error;
    }

    AudioItemFetchHandler(Audioplayer_1593492682_a474f4c262 audioplayer_1593492682_a474f4c262, AudioItem audioitem)
    {
        mAudioPlayer = audioplayer_1593492682_a474f4c262;
        item = audioitem;
    }

    private final Audioplayer_1593492682_a474f4c262 mAudioPlayer;
    final AudioItem item;
}

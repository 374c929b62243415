package com.dorravel.djlaguindiaofflineremix;

/**
 * Shows the item without fetched info. Only title and duration are known, and every other text
 * field is blanked.
 */
final class AudioItemDelayedTask
    implements Runnable
{

    @Override
    public final void run()
    {
        mAudioPlayer.removeDialog(3);
        mAudioPlayer.clearTrackInfo();
        mAudioPlayer.fetchCurrentBackgroundImage();
        mAudioPlayer.trackTitle = item.title;
        mAudioPlayer.artist = "";
        mAudioPlayer.album = "";
        mAudioPlayer.genre = "";
        mAudioPlayer.extra = "";
        mAudioPlayer.duration = item.duration;
        // Called after every field is set, so the fragment sees the new track.
        mAudioPlayer.updateFragmentTrackInfo();
        mAudioPlayer.showTrackInfo = true;
        mAudioPlayer.showDialog(2);
    }

    AudioItemDelayedTask(Audioplayer_1593492682_a474f4c262 audioplayer_1593492682_a474f4c262, AudioItem audioitem)
    {
        mAudioPlayer = audioplayer_1593492682_a474f4c262;
        item = audioitem;
    }

    final AudioItem item;
    private final Audioplayer_1593492682_a474f4c262 mAudioPlayer;
}

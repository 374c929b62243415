package com.dorravel.djlaguindiaofflineremix;

/**
 * Fills the player's track fields from fetched info. Title and duration always come from the item.
 * A null info leaves artist, album and genre empty rather than null.
 */
final class AudioItemTrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        mAudioPlayer.removeDialog(3);
        // Cleared first so nothing from the previous track survives.
        mAudioPlayer.clearTrackInfo();
        mAudioPlayer.trackTitle = item.title;
        if(info != null)
        {
            mAudioPlayer.artist = info.artist;
            mAudioPlayer.album = info.album;
            mAudioPlayer.genre = info.genre;
        } else
        {
            mAudioPlayer.artist = "";
            mAudioPlayer.album = "";
            mAudioPlayer.genre = "";
        }
        mAudioPlayer.extra = "";
        mAudioPlayer.duration = item.duration;
        mAudioPlayer.updateFragmentTrackInfo();
        mAudioPlayer.showTrackInfo = true;
        mAudioPlayer.fetchCurrentBackgroundImage();
        mAudioPlayer.showDialog(2);
    }

    AudioItemTrackInfoListener(Audioplayer_1593492682_a474f4c262 audioplayer_1593492682_a474f4c262, AudioItem audioitem)
    {
        mAudioPlayer = audioplayer_1593492682_a474f4c262;
        item = audioitem;
    }

    final AudioItem item;
    private final Audioplayer_1593492682_a474f4c262 mAudioPlayer;
}

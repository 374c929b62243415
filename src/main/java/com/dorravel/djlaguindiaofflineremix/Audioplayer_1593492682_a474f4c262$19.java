package com.dorravel.djlaguindiaofflineremix;

import android.widget.Toast;

/**
 * Shown when track info cannot be obtained. The player serves as the Toast context.
 */
final class ShowTrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        mAudioPlayer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(mAudioPlayer, R.string.unable_to_get_track_info, 1).show();
    }

    ShowTrackInfoErrorTask(Audioplayer_1593492682_a474f4c262 audioplayer_1593492682_a474f4c262)
    {
        mAudioPlayer = audioplayer_1593492682_a474f4c262;
    }

    private final Audioplayer_1593492682_a474f4c262 mAudioPlayer;
}

/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained. The owner serves
 * as the toast's context.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1593492682_a474f4c262 owner;

	TrackInfoErrorRunnable(final Audioplayer_1593492682_a474f4c262 owner) {
		this.owner = owner;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

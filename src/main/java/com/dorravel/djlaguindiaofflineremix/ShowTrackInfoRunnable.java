/*
 * Fills the owner's track-info fields from the item alone, with artist, album, genre and extra
 * blanked, then replaces dialog 3 with dialog 2. Unlike TrackInfoLoadedListener, it fetches the
 * background image before setting the fields.
 */
package com.dorravel.djlaguindiaofflineremix;

final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1593492682_a474f4c262 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audioplayer_1593492682_a474f4c262 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.fetchCurrentBackgroundImage();
		owner.trackTitle = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.extra = "";
		owner.duration = item.duration;
		owner.updateFragmentTrackInfo();
		owner.showTrackInfo = true;
		owner.showDialog(2);
	}
}

/*
 * Copies the track info for one item into the owner's fields, using empty strings when info is
 * null, then closes dialog 3 and opens dialog 2. Title and duration always come from the item,
 * never from info.
 */
package com.dorravel.djlaguindiaofflineremix;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audioplayer_1593492682_a474f4c262 owner;
	final AudioItem item;

	TrackInfoLoadedListener(final Audioplayer_1593492682_a474f4c262 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		if (info != null) {
			owner.artist = info.artist;
			owner.album = info.album;
			owner.genre = info.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.extra = "";
		owner.duration = item.duration;
		// All fields are set before updateFragmentTrackInfo, and showTrackInfo is set only after it.
		owner.updateFragmentTrackInfo();
		owner.showTrackInfo = true;
		// Here the background image is fetched after the fragment update and the showTrackInfo
		// flag are set, whereas ShowTrackInfoRunnable fetches it first.
		owner.fetchCurrentBackgroundImage();
		owner.showDialog(2);
	}
}

package com.dorravel.djlaguindiaofflineremix;

final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1593504909_bd7118ad55 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audioplayer_1593504909_bd7118ad55 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Unlike TrackInfoLoadedListener, this refreshes before the fields are filled, so the
		// refresh sees the reset values.
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment = "";
		owner.trackInfoCoverUrl = item.coverUrl;
		owner.storeTrackInfo();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}

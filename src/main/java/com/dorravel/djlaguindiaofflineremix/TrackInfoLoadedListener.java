package com.dorravel.djlaguindiaofflineremix;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audioplayer_1593504909_bd7118ad55 owner;
	final AudioItem item;

	TrackInfoLoadedListener(final Audioplayer_1593504909_bd7118ad55 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoCoverUrl = item.coverUrl;
		// All fields are set before storeTrackInfo, and the ready flag is set only after it.
		owner.storeTrackInfo();
		owner.trackInfoReady = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}

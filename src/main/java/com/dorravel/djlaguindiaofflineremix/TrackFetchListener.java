package com.dorravel.djlaguindiaofflineremix;

/**
 * Listens for the fetch of one item and hands the result to the owner's fetchFinished.
 */
final class TrackFetchListener implements Fetcher.FetchListener {
	final Audioplayer_1593492682_a474f4c262 owner;
	final AudioItem item;
	
	TrackFetchListener(final Audioplayer_1593492682_a474f4c262 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetched(final ItemResult result) {
		// The item captured at construction is passed along with the result.
		owner.fetchFinished(item, result);
	}

	//Only these codes keep the reported message
	@Override
	public final void onError(final String message, final int code) {
		if (code == -3 ||
				code == -1) {
			owner.fetchErrorMessage = message;
		}
	}
}

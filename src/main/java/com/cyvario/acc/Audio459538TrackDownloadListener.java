/*
 * Relays the outcome of a DownloadCallbacks download for one AudioItem to the Audio459538
 * activity. Success and failure both end in showTrackInfo, a failure with DownloadResult.empty(),
 * and two failure codes also record the uri in lastBadHtml.
 */
package com.cyvario.acc;

final class Audio459538TrackDownloadListener implements DownloadCallbacks.Listener {
	final Audio459538 activity;

	final AudioItem item;

	Audio459538TrackDownloadListener(Audio459538 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		// The result is passed on unchanged, together with the item this listener was created for.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String uri, int code) {
		activity.showTrackInfo(item, DownloadResult.empty());
		/* The uri is only kept for codes NOT_A_STATUS_PAGE and UNREACHABLE */
		if (code == DownloadCallbacks.NOT_A_STATUS_PAGE || code == DownloadCallbacks.UNREACHABLE) {
			// For other codes, lastBadHtml keeps its previous value.
			activity.lastBadHtml = uri;
		}
	}

}

package com.cyvario.acc;

final class Audio459538TrackDownloadListener implements DownloadCallbacks.Listener {
	final Audio459538 this$0;

	final AudioItem val$item;

	Audio459538TrackDownloadListener(Audio459538 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		// The result is passed on unchanged, together with the item this listener was created for.
		this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onDownloadError(String infoPageSource, int response) {
		this$0.showTrackInfo(val$item, DownloadResult.empty());
		/* The page source is only kept for response codes -3 and -1 */
		if (response == -3 || response == -1) {
			// For other response codes, lastBadHtml keeps its previous value.
			this$0.lastBadHtml = infoPageSource;
		}
	}

}

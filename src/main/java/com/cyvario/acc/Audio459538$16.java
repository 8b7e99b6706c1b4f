package com.cyvario.acc;

final class Audio459538$16 implements DownloadCallbacks.Listener {
	final Audio459538 this$0;

	final AudioItem val$item;

	Audio459538$16(Audio459538 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onComplete(DownloadResult result) {
		// The result is passed on unchanged, together with the item this listener was created for.
		Audio459538.access$3300(this$0, val$item, result);
	}

	@Override
	public final void onError(String infoPageSource, int response) {
		/* The page source is only kept for response codes -3 and -1 */
		if (response == -3 || response == -1) {
			// For other response codes, lastHtmlSource keeps its previous value.
			this$0.lastHtmlSource = infoPageSource;
		}
	}

}

/*
 * Adapts DownloadCallbacks results for one AudioItem to the Audio459559 activity, sending both
 * success and failure through its showTrackInfo.
 */
package com.cyvario.acc;

/**
 * Only codes NOT_A_STATUS_PAGE and UNREACHABLE record the stream uri in lastBadHtml; every code then shows the item alone.
 */
final class Audio459559TrackInfoListener implements DownloadCallbacks.Listener {

    Audio459559TrackInfoListener(Audio459559 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void onDownloadError(String uri, int code)
	{
		// Other codes leave lastBadHtml holding whatever uri it had before.
		switch (code) {
			case DownloadCallbacks.NOT_A_STATUS_PAGE:
			case DownloadCallbacks.UNREACHABLE:
				this.outer.lastBadHtml = uri;
				break;
		}
		// The uri is recorded before showTrackInfo runs.
		this.outer.showTrackInfo(this.item, DownloadResult.empty());
	}

	@Override
	public final void onDownloaded(DownloadResult result)
	{
		this.outer.showTrackInfo(this.item, result);
	}

    private final Audio459559 outer;

    private final AudioItem item;

}

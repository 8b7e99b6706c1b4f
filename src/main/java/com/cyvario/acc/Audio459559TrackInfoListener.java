package com.cyvario.acc;

/**
 * Only codes -3 and -1 record the stream uri in lastBadHtml; every code then shows the item alone.
 */
final class Audio459559TrackInfoListener implements DownloadCallbacks.Listener {

    Audio459559TrackInfoListener(Audio459559 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void onDownloadError(String str, int i)
	{
		switch (i) {
			case -3:
			case -1:
				this.outer.lastBadHtml = str;
				break;
		}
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

package com.cyvario.acc;

/**
 * Only codes -3 and -1 record the string in lastBadHtml; every other code is ignored.
 */
final class TrackInfoListener implements StreamTrackInfoTask.Listener {

    TrackInfoListener(Audio459559 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void onStatus(String str, int i)
	{
		switch (i) {
			case -3:
			case -1:
				this.outer.lastBadHtml = str;
				break;
		}
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		this.outer.showTrackInfo(this.item, result);
	}

    private final Audio459559 outer;

    private final AudioItem item;

}

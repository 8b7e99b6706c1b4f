/*
 * Passes download callbacks for one AudioItem on to the activity. A finished download goes to
 * showTrackInfo as is, and any error also ends in showTrackInfo, with an empty DownloadResult, so
 * both outcomes take the same path.
 */
package com.cyvario.acc;

final class Audio459566TrackInfoListener implements DownloadCallbacks.Listener {
    final Audio459566 activity;
    final AudioItem item;

    Audio459566TrackInfoListener(Audio459566 activity_, AudioItem item_) {
        activity = activity_;
        item = item_;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String uri, int code) {
        // Only codes UNREACHABLE and NOT_A_STATUS_PAGE record the uri in lastBadHtml. All other failure codes are not
        // recorded, and every code then shows the item alone.
        switch (code) {
            case DownloadCallbacks.UNREACHABLE:
            case DownloadCallbacks.NOT_A_STATUS_PAGE:
                activity.lastBadHtml = uri;
                break;
        }
        activity.showTrackInfo(item, DownloadResult.empty());
    }
}

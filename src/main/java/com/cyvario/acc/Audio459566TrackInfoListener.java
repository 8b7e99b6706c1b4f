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
    public final void onDownloadError(String path, int code) {
        // Only codes -1 and -3 record the path in lastBadHtml. All other failure codes are not
        // recorded, and every code then shows the item alone.
        switch (code) {
            case -1:
            case -3:
                activity.lastBadHtml = path;
                break;
        }
        activity.showTrackInfo(item, DownloadResult.empty());
    }
}

package com.cyvario.acc;

final class TrackInfoListener implements TrackInfoDownloader.Listener {
    final Audio459566 activity;
    final AudioItem item;

    TrackInfoListener(Audio459566 activity_, AudioItem item_) {
        activity = activity_;
        item = item_;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String path, int code) {
        // Only codes -1 and -3 record the path in lastBadHtml. All other failure codes are
        // ignored.
        switch (code) {
            case -1:
            case -3:
                activity.lastBadHtml = path;
                break;
        }
    }
}

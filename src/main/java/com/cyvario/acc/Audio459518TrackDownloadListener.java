/*
 * Hands the download result for one item to the activity's showTrackInfo, together with that item.
 * A failed download still reaches showTrackInfo, with DownloadResult.empty() as the result.
 * Activity and item are fixed when the listener is built, so each listener serves one lookup.
 */
package com.cyvario.acc;

/**
 * Passes the downloaded result for one item to the activity.
 */
final class Audio459518TrackDownloadListener implements DownloadCallbacks.Listener {
  final Audio459518 activity;
  final AudioItem item;
  
  Audio459518TrackDownloadListener(Audio459518 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result) {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onDownloadError(String uri, int code) {
    // Every error shows the item alone; only NOT_A_STATUS_PAGE and UNREACHABLE store the uri, so it is not asked for again.
    this.activity.showTrackInfo(this.item, DownloadResult.empty());
    switch (code) {
      case DownloadCallbacks.NOT_A_STATUS_PAGE: 
      case DownloadCallbacks.UNREACHABLE: 
        this.activity.lastBadHtml = uri;
        return;
    }
  }
}

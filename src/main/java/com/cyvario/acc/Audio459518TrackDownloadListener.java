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
  public final void onDownloadError(String htmlSource, int statusCode) {
    // Every error shows the item alone; only codes -3 and -1 store the stream uri, so it is not asked for again.
    this.activity.showTrackInfo(this.item, DownloadResult.empty());
    switch (statusCode) {
      case -3: 
      case -1: 
        this.activity.lastBadHtml = htmlSource;
        return;
    }
  }
}

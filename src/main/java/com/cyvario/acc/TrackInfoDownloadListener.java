package com.cyvario.acc;

/**
 * Passes the downloaded result for one item to the activity.
 */
final class TrackInfoDownloadListener implements TrackInfoDownloader.Listener {
  final Audio459518 activity;
  final AudioItem item;
  
  TrackInfoDownloadListener(Audio459518 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackInfoResult result) {
    Audio459518.access$3300(this.activity, this.item, result);
  }

  @Override
  public final void onStatus(String htmlSource, int statusCode) {
    // Only codes -3 and -1 store the page source; all other codes are ignored.
    switch (statusCode) {
      case -3: 
      case -1: 
        this.activity.lastHtmlSource = htmlSource;
        return;
    }
  }
}

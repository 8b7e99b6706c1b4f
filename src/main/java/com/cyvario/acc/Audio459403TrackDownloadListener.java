package com.cyvario.acc;

final class Audio459403TrackDownloadListener implements DownloadCallbacks.Listener {
  final Audio459403 owner;
  final AudioItem item;
  Audio459403TrackDownloadListener(Audio459403 o, AudioItem ii) {
    owner = o;
    item = ii;
  }

  @Override
  public void onDownloaded(DownloadResult result) {
    owner.showTrackInfo(item, result);
  }

  @Override
  public void onDownloadError(String resultString, int result) {
    // Only results -3 and -1 store the response text; every other error code is dropped silently.
    if (result == -3 || result == -1) {
      owner.lastBadHtml = resultString;
    }
  }
}

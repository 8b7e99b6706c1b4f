package com.cyvario.acc;

final class Audio459513TrackDownloadListener implements DownloadCallbacks.Listener {
  final Audio459513 owner;
  final AudioItem item;
  Audio459513TrackDownloadListener(Audio459513 o, AudioItem ii) {
    owner = o;
    item = ii;
  }

  @Override
  public void onDownloaded(DownloadResult result) {
    // A callback with no recorded task counts as cancelled, so a result
    // arriving after onDestroy or a user cancel is dropped.
    boolean cancelled = true;
    if (owner.metadataTask != null) {
      cancelled = owner.metadataTask.isCancelled();
      owner.metadataTask = null;
      owner.pendingItem = null;
    }
    if (!cancelled) {
      owner.showTrackInfo(item, result);
    }
  }

  @Override
  public void onDownloadError(String resultString, int result) {
    // Only results -3 and -1 store the stream uri, so its status page is not asked for again; other codes store nothing.
    if (result == -3 || result == -1) {
      owner.lastBadHtml = resultString;
    }
    // The dialog then shows what the item itself says.
    onDownloaded(DownloadResult.empty());
  }
}

package com.cyvario.acc;

final class Audio459403TrackDownloadListener implements DownloadCallbacks.Listener {
  final Audio459403 owner;
  final AudioItem item;
  Audio459403TrackDownloadListener(Audio459403 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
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
  public void onDownloadError(String uri, int code) {
    // Only codes NOT_A_STATUS_PAGE and UNREACHABLE store the stream uri, so its status page is not asked for again; other codes store nothing.
    if (code == DownloadCallbacks.NOT_A_STATUS_PAGE || code == DownloadCallbacks.UNREACHABLE) {
      owner.lastBadHtml = uri;
    }
    // The dialog then shows what the item itself says.
    onDownloaded(DownloadResult.empty());
  }
}

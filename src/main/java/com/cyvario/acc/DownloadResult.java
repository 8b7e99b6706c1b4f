/*
 * Holds the seven values of one status line, all final, in the order the line gives them. The
 * shared empty instance has zeros and an empty title, so its status reads as a stream that is not
 * up.
 */
package com.cyvario.acc;

//What a SHOUTcast server's status page (7.html) tells of its stream. empty() is the one "nothing known" instance, compared with ==.
public class DownloadResult {
  private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

  public final int currentListeners;
  //Non-zero when the stream is up.
  public final int status;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  public final int bitrate;
  private final String streamTitle;

  /**
   * The argument order matches the status line's field order: the parser passes the six numbers in
   * place, then the title.
   */
  DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.streamTitle = streamTitle;
  }

  public static DownloadResult empty() {
    return EMPTY;
  }

  //The song now playing; "" when the server names none, never null.
  public String getStreamTitle() {
    return streamTitle;
  }
}

/*
 * Fetches one stream's status page in doInBackground, parses it into a DownloadResult and hands
 * the result or an error code to the listener in onPostExecute. The uri and code are kept in
 * fields between the two steps. code is set only on failure, so it is read only when the result is
 * null.
 */
package com.cyvario.acc;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/*
 * Reads the status of a SHOUTcast live stream: the server's one-line page "7.html" at the stream's
 * scheme://host:port, e.g. "http://radio.example:8000/;stream.mp3" gives "http://radio.example:8000/7.html".
 * The line, maybe wrapped in html/body tags, is "current listeners,stream status,peak listeners,
 * max listeners,unique listeners,bitrate,song title"; the song title may itself hold commas.
 * On the main thread the listener gets onDownloaded(result) or onDownloadError(stream uri, code):
 *   -1  the server could not be reached (no connection, unusable uri); don't ask for this uri again,
 *   -2  the server answered with an HTTP error status; a later request may work,
 *   -3  the page is not a status line; don't ask for this uri again.
 */
public class DownloadCallbacks extends TrackInfoTask<String, DownloadResult> {
  static final int UNREACHABLE = -1;
  static final int HTTP_ERROR = -2;
  static final int NOT_A_STATUS_PAGE = -3;

  public interface Listener {
    void onDownloaded(DownloadResult result);

    void onDownloadError(String uri, int code);
  }

  private final Listener listener;
  private String uri;
  private int code;

  public DownloadCallbacks(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected DownloadResult doInBackground(String... uris) {
    // Only the first uri is read; any others are ignored.
    uri = uris[0];
    HttpURLConnection connection = null;
    try {
      // Resolving "/7.html" against the stream uri keeps the scheme, host and port and drops the
      // stream's own path and query.
      connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      //SHOUTcast answers a client it doesn't take for a browser with the stream itself.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      // A failed connection makes getResponseCode throw, which lands in the IOException branch as
      // UNREACHABLE, not HTTP_ERROR.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        code = HTTP_ERROR;
        return null;
      }
      StringBuilder page = new StringBuilder();
      try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
        char[] buffer = new char[1024];
        int n;
        // read returns -1 at the end and can't return 0 with a non-empty buffer, so > 0 reads the
        // whole page.
        while ((n = reader.read(buffer)) > 0) {
          page.append(buffer, 0, n);
        }
      }
      DownloadResult result = parse(page.toString());
      if (result == null) {
        code = NOT_A_STATUS_PAGE;
      }
      return result;
    } catch (IOException e) {
      // A malformed uri also lands here, since MalformedURLException is an IOException.
      code = UNREACHABLE;
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  //The status line with the tags around it taken off; null when it isn't one.
  private static DownloadResult parse(String page) {
    // The limit of 7 keeps every comma after the sixth inside the title; e.g.
    // "5,1,10,100,4,128,Song, Live" gives the title "Song, Live".
    String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    int[] numbers = new int[6];
    try {
      for (int i = 0; i < 6; i++) {
        // Any non-number among the first six fields rejects the whole page.
        numbers[i] = Integer.parseInt(fields[i].trim());
      }
    } catch (NumberFormatException e) {
      return null;
    }
    return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
  }

  @Override
  protected void onPostExecute(DownloadResult result) {
    if (result != null) {
      listener.onDownloaded(result);
    } else {
      listener.onDownloadError(uri, code);
    }
  }
}

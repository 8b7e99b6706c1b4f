/*
 * Runs each download request on the IntentService's single worker thread, in order of arrival,
 * while cancel requests are recorded on the main thread as soon as they come. A job streams into a
 * ".part" file beside the target and renames it on success, so the target name holds a file only
 * once the download is complete. Cancels match jobs by uri and timestamp, and are checked before a
 * job starts and during the copy.
 */
package com.cyvario.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//Downloads a uri over HTTP into a file of the app, one job at a time. Each job is told by local broadcasts, which
//echo the request's extras: DOWNLOADING, PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR.
public class FileDownloader extends IntentService {
  private static final String EXTRA = "com.cyvario.acc.extra.";
  private static final String CANCEL = "com.cyvario.acc.FileDownloader.action.CANCEL";

  //The time of the latest cancel per uri: a job asked for at or before it is cancelled, queued or running.
  private final Map<String, Long> cancels = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel is taken here on the main thread; the worker may be busy with the job it cancels.
    if (CANCEL.equals(intent.getAction())) {
      // A cancel without TIMESTAMP is stored as 0, so it cancels only jobs that also lack one.
      cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Cancel intents reach the worker too, through super.onStartCommand, and are skipped here.
    if (CANCEL.equals(intent.getAction())) return;

    final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
    final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    final File part = new File(target.getPath() + ".part");
    // Without OVERWRITE, an existing target counts as done: DOWNLOADED is sent with no DOWNLOADING
    // before it.
    if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
      send(broadcast(intent, "DOWNLOADED"));
      return;
    }
    // A job cancelled while queued skips the network and reports CANCELLED.
    boolean cancelled = isCancelled(intent, uri);
    HttpURLConnection connection = null;
    try {
      if (!cancelled) {
        send(broadcast(intent, "DOWNLOADING"));
        connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          // A status other than 200 becomes an ERROR whose message starts with the code, e.g. "404
          // Not Found".
          throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        String type = connection.getContentType();
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // Parameters are cut off before comparing, so "text/html; charset=utf-8" is checked as
        // "text/html".
        if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
          throw new IOException(type);
        }
        cancelled = copy(intent, uri, connection, part);
      }
      if (cancelled) {
        part.delete();
        send(broadcast(intent, "CANCELLED"));
      } else if (part.renameTo(target)) {
        send(broadcast(intent, "DOWNLOADED"));
      } else {
        // A failed rename is reported as an ERROR naming the target path.
        throw new IOException(target.getPath());
      }
    } catch (IOException e) {
      part.delete();
      send(broadcast(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  //Copies the body into part, telling the progress at most twice a second; true when cancelled on the way.
  private boolean copy(Intent request, String uri, HttpURLConnection connection, File part) throws IOException {
    // total is -1 when the server sends no length. told starts at 0, so the first chunk always
    // sends PROGRESS.
    long total = connection.getContentLengthLong(), done = 0, told = 0;
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        // Checked before each write, so a cancel stops the copy within one 8 KiB read;
        // try-with-resources closes the part file and the caller deletes it.
        if (isCancelled(request, uri)) return true;
        out.write(buffer, 0, n);
        done += n;
        if (System.currentTimeMillis() - told >= 500) {
          told = System.currentTimeMillis();
          Intent progress = broadcast(request, "PROGRESS");
          progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
          progress.putExtra(EXTRA + "TOTAL_BYTES", total);
          send(progress);
        }
      }
    }
    return false;
  }

  //A reply: the request's extras under a FileDownloader broadcast.
  private Intent broadcast(Intent request, String what) {
    Intent intent = new Intent("com.cyvario.acc.FileDownloader.broadcast." + what);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // putExtras copies the request's extras, so listeners can tell jobs apart by FROM_URI, TO_PATH
    // or TIMESTAMP.
    return intent.putExtras(request);
  }

  private void send(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private boolean isCancelled(Intent request, String uri) {
    Long cancelled = cancels.get(uri);
    // E.g. a cancel stamped 150 cancels jobs stamped 100 or 150, but not a later request stamped
    // 200.
    return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
  }
}

/*
 * Deletes the given paths in the background step and reports one combined result through the
 * callback.
 */
package com.cyvario.acc;

import android.os.AsyncTask;

import java.io.File;

//Deletes files off the main thread, then tells its callback on the main thread whether they are gone.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onDeleted(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A file that is already absent counts as deleted; one failure makes the result false, but
      // the later paths are still tried. No paths at all give true.
      success &= file.delete() || !file.exists();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    callback.onDeleted(success);
  }
}

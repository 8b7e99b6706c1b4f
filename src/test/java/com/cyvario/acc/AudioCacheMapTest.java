/*
 * Checks how AudioCacheMap.merge combines a map loaded from disk with the one in memory. Entry a
 * is cached only in the loaded map, b is cached in both under different file names, and c exists
 * only in the loaded map. After the merge, fields set in the current map win, fields it lacks are
 * kept, and a file the current map replaced is deleted and reported once through the callback.
 */
package com.cyvario.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//The merge rules of AudioCacheMap: the newer entries win, and a cached file is kept or, made obsolete, deleted.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

  @Test
  public void mergeTakesTheNewerEntriesAndKeepsOrDeletesCachedFiles() throws IOException {
    // Runs AsyncTasks inline so the deletion the merge starts is not left on a background
    // executor.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // The directory is static, so it is set before files are created and paths resolved against
    // it.
    AudioCacheMap.directory = RuntimeEnvironment.getApplication().getFilesDir().getPath();
    File kept = new File(AudioCacheMap.directory, "kept.mp3");
    File obsolete = new File(AudioCacheMap.directory, "obsolete.mp3");
    assertTrue(kept.createNewFile() && obsolete.createNewFile());
    final List<String> deleted = new ArrayList<>();
    // Records each deletion as key, path and success flag, so the test can check exactly which
    // files went.
    AudioCacheMap loaded = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
    loaded.setCached("a", true);
    loaded.setFileName("a", "kept.mp3");
    loaded.setCached("b", true);
    loaded.setFileName("b", "obsolete.mp3");
    loaded.setProgress("c", 5);
    AudioCacheMap current = new AudioCacheMap(null);
    // The current map sets only a's status, not its file, so a keeps kept.mp3 from the loaded map.
    current.setStatus("a", CacheItem.CacheState.PLAYING);
    current.setCached("b", true);
    current.setFileName("b", "new.mp3");

    loaded.merge(current);
    // The deletion's result is posted to the main looper, and the callback runs only once it is
    // idled.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(CacheItem.CacheState.PLAYING, loaded.getStatus("a"));
    assertEquals(kept.getPath(), loaded.getFilePath("a"));
    assertTrue(loaded.isCached("a") && kept.exists());
    assertEquals(new File(AudioCacheMap.directory, "new.mp3").getPath(), loaded.getFilePath("b"));
    assertFalse(obsolete.exists());
    // Only b's old file is deleted, once, with success true; a's file is kept because the current
    // map did not replace it.
    assertEquals(Arrays.asList("b " + obsolete.getPath() + " true"), deleted);
    // c, unknown to the current map, keeps its progress of 5.
    assertEquals(5, loaded.getItem("c").progress);
  }
}

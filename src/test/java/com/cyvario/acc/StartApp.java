/*
 * Launches every MAIN/LAUNCHER activity in the app's own package under Robolectric with native
 * rendering, so the screens can be checked by eye. Before any screen starts, a loopback server on
 * the fixed playlist port is loaded with each file from stubs/media under its own name, plus the
 * live WAV. For each activity, the test pumps the host, prints the title and every attached
 * recycler row, then draws the decor view into a bitmap saved as a PNG. The finally block closes
 * the host and the server, so the port is freed even when a screen throws.
 */
package com.cyvario.acc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

//The start command (mvn -B test -Dtest=StartApp): runs the app under Robolectric. stubs/media stands in for the
//remote media server the playlist arrays name (http://localhost:8765: the M3U lists, their WAV files, the live
//stream and its SHOUTcast status page 7.html); it is served here on localhost:8765. Every MAIN/LAUNCHER activity in
//the manifest is launched; each screen's title and rows are printed and a picture of it is saved as
//target/screens/<activity>.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

  @Test
  public void start() throws Exception {
    TestServer media = new TestServer(TestServer.PLAYLIST_PORT);
    // The path is relative to the working directory; listFiles returns null when stubs/media is
    // missing, and the loop then throws before any screen starts.
    for (File file : new File("stubs/media").listFiles()) {
      media.serve("/" + file.getName(), Files.readAllBytes(file.toPath()));
    }
    // The stream URL answers with the same bytes as live.wav, so a request to /live gets audio
    // rather than a 404.
    media.serve("/live", Files.readAllBytes(new File("stubs/media/live.wav").toPath()));
    AppHost host = new AppHost();
    File pictures = new File("target/screens");
    pictures.mkdirs();
    try {
      // setPackage keeps the query to this app's launcher activities, leaving out any other
      // installed launchers.
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
      for (ResolveInfo launchable : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
        // asSubclass throws ClassCastException if a manifest launcher entry names a class that is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(launchable.activityInfo.name).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type).setup().get();
        host.pump();
        System.out.println(screen.getTitle());
        // Every launched screen is expected to have R.id.recycler; without one, rows is null and
        // the loop below throws.
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildCount counts only row views currently attached after layout, not every adapter
        // item, so rows scrolled past 640dp are not printed.
        for (int i = 0; i < rows.getChildCount(); i++) {
          TextView status = (TextView) rows.getChildAt(i).findViewById(R.id.row_status);
          // A row prints as "Title (status)" when its status view is VISIBLE, and as plain "Title"
          // otherwise.
          System.out.println("  " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText()
            + (status.getVisibility() == View.VISIBLE ? " (" + status.getText() + ")" : ""));
        }
        View window = screen.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws if either dimension is
        // zero.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File saved = new File(pictures, type.getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(saved)) {
          // PNG is lossless, so the quality argument of 100 has no effect on the output.
          picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + saved);
      }
    } finally {
      host.close();
      media.stop();
    }
  }
}

/*
 * Launches one screen from the command line as a single test. The screen's class is read from the
 * system property "screen", with Audio467745 as the default, and the screen is opened through
 * ScreenHarness without deleting its saved file. It prints the title, the rows and the player bar.
 * With the property "png" set, it draws the window's decor view into an ARGB bitmap and writes it
 * out as a PNG file. Native graphics and a 360 by 640 dp qualifier give the drawing real pixels at
 * phone size.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches a screen as the launcher would, under Robolectric, with
 * the media stand-in up, and reports what it shows; -Dpng=FILE also saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreen {

  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    // The name is resolved in this package; an unknown name throws ClassNotFoundException.
    final Class<Activity> type = (Class<Activity>) Class.forName(getClass().getPackage().getName() + "." + System.getProperty("screen", "Audio467745"));
    // The harness is built directly rather than through Screens.open, so any saved playlist is
    // kept and shown.
    final ScreenHarness<Activity> screen = new ScreenHarness<Activity>(type, null);
    try {
      System.out.println("Screen:     " + type.getSimpleName());
      System.out.println("Title:      " + screen.activity.getTitle());
      System.out.println("Tracks:     " + screen.rowTitles());
      System.out.println("Player bar: " + screen.text(R.id.track_title) + "  " + screen.text(R.id.time_current) + " / " + screen.text(R.id.time_total));
      final String png = System.getProperty("png");
      // An unset or empty property skips the picture.
      if (png != null && png.length() > 0) {
        final View decor = screen.activity.getWindow().getDecorView();
        // The decor view has been laid out by setup, so its width and height are the screen size.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        final OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture:    " + png);
      }
    }
    finally {
      // Closing in finally frees the server's port even when printing or drawing fails.
      screen.close();
    }
  }
}

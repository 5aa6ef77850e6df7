/*
 * Lists the playlist screens and works out, from each screen's resource arrays, what it should
 * show. Arrays are looked up by name, as the class's simple name plus "_track_" plus files,
 * titles, descriptions or types. The expected rows replace each "playlist" entry with the two
 * titles the local server's list gives. open() deletes the saved playlist file first, so every
 * test starts from the arrays and the remote list.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.Activity;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the playlist screens and what their sample data leads them to show. */
final class Screens {

  /** Each screen's sample data: row 0 is an asset, row 1 a remote file, row 2 a live stream. */
  static final int ASSET = 0;

  static final int URL = 1;

  static final int STREAM = 2;

  private Screens() {
  }

  static Collection<Object[]> all() {
    return Arrays.asList(new Object[][] {{Audio467745.class}, {Audio467751.class}, {Audio467753.class}, {Audio467754.class}, {Audio467758.class}, {Audio467760.class}, {Audio467761.class}});
  }

  /** The screens whose sample list holds a remote M3U list, so it comes through their manager and its file. */
  static Collection<Object[]> expandable() {
    return Arrays.asList(new Object[][] {{Audio467745.class}, {Audio467748.class}, {Audio467751.class}, {Audio467754.class}});
  }

  static String[] array(final Class<?> screen, final String name) {
    final Resources res = RuntimeEnvironment.getApplication().getResources();
    // An array missing under this name gives identifier 0, and getStringArray then throws
    // Resources.NotFoundException.
    return res.getStringArray(res.getIdentifier(screen.getSimpleName() + "_track_" + name, "array",
        RuntimeEnvironment.getApplication().getPackageName()));
  }

  static boolean isExpandable(final Class<?> screen) {
    return Arrays.asList(array(screen, "types")).contains("playlist");
  }

  /** The rows the screen shows: its tracks, with a remote list's entries in its place. */
  static List<String> rows(final Class<?> screen) {
    final List<String> rows = new ArrayList<String>();
    final String[] types = array(screen, "types");
    final String[] titles = array(screen, "titles");
    for (int i = 0; i < types.length; i++) {
      // For example, types "asset" and "playlist" give the rows [titles[0], "Listed track one",
      // "Listed track two"].
      if ("playlist".equals(types[i])) {
        rows.addAll(Arrays.asList("Listed track one", "Listed track two"));
      }
      else {
        rows.add(titles[i]);
      }
    }
    return rows;
  }

  static String file(final Class<?> screen) {
    // For Audio467745 this is "Audio467745_playlist.json" in the app's private files.
    return screen.getSimpleName() + "_playlist.json";
  }

  /** Opens the screen after the host has lost its saved playlist. */
  static <T extends Activity> ScreenHarness<T> open(final Class<T> screen) throws Exception {
    // Without the saved file, the screen must build its list from the arrays and the server.
    RuntimeEnvironment.getApplication().deleteFile(file(screen));
    return new ScreenHarness<T>(screen, null);
  }
}

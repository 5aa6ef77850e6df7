/*
 * Base of the parameterized screen tests. The runner takes the screen classes from screens() and
 * builds one test instance per class, so subclasses need a public constructor taking Class<?>.
 * Before each test, open() runs the beforeOpen hook and then Screens.open, which deletes the saved
 * playlist and builds a fresh ScreenHarness. After each test, close() shuts the harness down.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.Activity;
import android.app.Application;

import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Test helper: a job's tests, run on every playlist screen opened as the launcher would. */
abstract class ScreenCase {

  /**
   * The "{0}" name labels each run with its screen class.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Screens.all();
  }

  final Application app = RuntimeEnvironment.getApplication();

  final Class<Activity> type;

  ScreenHarness<Activity> screen;

  /**
   * The cast is unchecked; Screens.all supplies only activity classes.
   */
  @SuppressWarnings("unchecked")
  ScreenCase(final Class<?> type) {
    this.type = (Class<Activity>) type;
  }

  /** What the host holds before the screen opens. */
  void beforeOpen() throws Exception {
  }

  @Before
  public void open() throws Exception {
    // The hook runs first so that anything it grants is in place when the activity starts.
    beforeOpen();
    screen = Screens.open(type);
  }

  @After
  public void close() throws Exception {
    // @After runs even when a test fails, so the services and the server's port are always
    // released.
    screen.close();
  }
}

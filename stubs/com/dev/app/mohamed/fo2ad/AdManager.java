/*
 * Both calls ignore arguments and return.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service the screens call: it loads no ads, so the ad container stays empty.
 */
public final class AdManager {

  private AdManager() {
  }

  public static void loadInto(final Activity activity, final LinearLayout container) {
  }

  public static void refresh() {
  }
}

/*
 * Gets the app's display name from its label resource, or from the package manager when the label
 * has no resource id.
 */
package com.dev.app.mohamed.fo2ad;

import android.content.Context;

/**
 * The app's name.
 */
public final class AppInfo {

  private AppInfo() {
  }

  /** The string resource of the app's label. */
  public static int getAppNameId(final Context ctx) {
    return ctx.getApplicationInfo().labelRes;
  }

  public static String getAppName(final Context ctx, final int appNameId) {
    return appNameId != 0 ? ctx.getString(appNameId) : ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()).toString();
  }
}

/*
 * Resolves attributes through the context's theme. getThemeColor follows a resource reference to a
 * colour state list and takes its default colour, and returns a raw colour value as it is. Zero
 * stands for an unresolved attribute, and getSecondaryTextColor uses that to fall back to a
 * translucent primary colour.
 */
package com.dev.app.mohamed.fo2ad;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /** The colour a theme attribute holds, directly or through a colour resource; 0 when unset. */
  public static int getThemeColor(final Context ctx, final int attr) {
    final TypedValue value = new TypedValue();
    // With resolveRefs true, references are followed; false means the theme lacks the attribute.
    if (!ctx.getTheme().resolveAttribute(attr, value, true)) {
      return 0;
    }
    // A nonzero resourceId means the value came from a resource, which may be a selector, so its
    // default colour is taken.
    if (value.resourceId != 0) {
      return ContextCompat.getColorStateList(ctx, value.resourceId).getDefaultColor();
    }
    return value.data;
  }

  /** The resource a theme attribute refers to, 0 when unset. */
  public static int getAttrResourceId(final Context ctx, final int attr) {
    final TypedValue value = new TypedValue();
    // References are not resolved here, so a reference attribute yields the id it points to, and a
    // literal value yields 0.
    return ctx.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
  }

  public static Context getThemedContext(final Context ctx, final int themeResId) {
    return new ContextThemeWrapper(ctx, themeResId);
  }

  /** The themed primary text colour. */
  public static int getTextColor(final Context themed) {
    return getThemeColor(themed, android.R.attr.textColorPrimary);
  }

  /** The themed secondary text colour, or the primary colour at half strength. */
  public static int getSecondaryTextColor(final Context themed, final int primaryColor) {
    final int color = getThemeColor(themed, android.R.attr.textColorSecondary);
    // Example: primary 0xFF202020 becomes 0x80202020, keeping the same RGB at alpha 0x80.
    return color != 0 ? color : (primaryColor & 0x00ffffff) | 0x80000000;
  }
}

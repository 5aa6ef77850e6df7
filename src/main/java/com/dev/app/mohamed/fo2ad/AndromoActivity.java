/*
 * Gives every screen the same start. onCreate calls the subclass's setContentView() hook, then
 * either hides the action bar or sets its Up arrow from isToolbarEnabled() and
 * isParentReachable(). It also posts a task that, once the window's views exist, passes the
 * theme's colorPrimary to onToolbarSwatchReady and calls onDelayedAdLoad. Subclasses override
 * these hooks and getParentClassNamesArray(), whose first name is the target of Up navigation.
 */
package com.dev.app.mohamed.fo2ad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the screen's setContentView() hook, shows the
 * toolbar (action bar) with the screen's title and, when the screen has a reachable parent, the Up
 * arrow leading to it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether a screen's parent screen can be opened. */
  public static class ParentChecker {

    public ParentChecker() {
    }

    /** The screen names a parent, and that parent is an activity of this app. */
    public boolean isReachable(final Activity activity, final String themeName) {
      // Only screens built on this base class carry a parent list, so any other activity gives
      // false.
      if (!(activity instanceof AndromoActivity)) {
        return false;
      }
      final String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
      if (parents == null || parents.length == 0) {
        return false;
      }
      try {
        // Only the first, nearest name is checked: getActivityInfo throws NameNotFoundException
        // when no such activity is declared in the app's manifest.
        activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
        return true;
      }
      catch (final PackageManager.NameNotFoundException e) {
        return false;
      }
    }
  }

  /** Sets the screen's content view; called by onCreate before anything else. */
  protected abstract void setContentView();

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    final ActionBar toolbar = getSupportActionBar();
    if (toolbar != null) {
      if (!isToolbarEnabled()) {
        toolbar.hide();
      }
      else {
        // The arrow shows only when the subclass reports a reachable parent; the base method
        // returns false, so by default there is none.
        toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
      }
    }
    // Once the screen has built its views: the toolbar's colour, then the ads.
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        // The posted task can run after the screen has begun finishing, and then it does nothing.
        if (!isFinishing()) {
          if (toolbar != null && isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(AndromoActivity.this, R.attr.colorPrimary), -1);
          }
          onDelayedAdLoad();
        }
      }
    });
  }

  protected void setToolbarTitle(final int stringRes) {
    setTitle(stringRes);
  }

  /** The toolbar's colour (-1 when unknown) and the text colour on it (-1 when unknown). */
  protected void onToolbarSwatchReady(final int color, final int textColor) {
  }

  /** Called once the screen shows, to load ads below its content. */
  public void onDelayedAdLoad() {
  }

  /** Ends a screen's onCreateOptionsMenu; the menu is shown. */
  public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Home is handled here only when a parent is reachable; otherwise it goes to the platform like
    // any other item.
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      final Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
      // CLEAR_TOP with SINGLE_TOP reuses a parent already in the back stack and drops the screens
      // above it, instead of stacking a new copy; finish() then closes this one.
      up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(up);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected String getActivityTitleForAnalytics() {
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /** Class names of the screens above this one, nearest first. */
  public String[] getParentClassNamesArray() {
    // With this empty default, isReachable sees no parent.
    return new String[0];
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }
}

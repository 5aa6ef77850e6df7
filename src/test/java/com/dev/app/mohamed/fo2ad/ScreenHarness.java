/*
 * Starts a playlist screen the way the launcher would. It mounts external storage, starts
 * MediaServer on its fixed port, starts AudioService with start and play intents and
 * AudioCacheService through HostServices, and then builds the activity with an ActivityController.
 * Most actions end in run(), which first lets HostServices deliver pending service work and then
 * idles the main looper, so the screen has taken the services' answers before anything is
 * asserted. close() destroys the activity, flushes the remaining service work, and stops all
 * services and the server in a finally.
 */
package com.dev.app.mohamed.fo2ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/** Test helper: a screen started as the launcher would, with its services, the media stand-in and the player stand-in. */
final class ScreenHarness<T extends Activity> {

  /**
   * Tests read what it received, what is playing and the broadcast extras from here.
   */
  final PlayerStandIn media = new PlayerStandIn();

  /**
   * Tests may stop it early; close() stops it again regardless.
   */
  final MediaServer server;

  final AudioService player;

  final AudioCacheService cache;

  /**
   * open, reopen and tests that recreate the activity replace both controller and activity.
   */
  ActivityController<T> controller;

  T activity;

  ScreenHarness(final Class<T> screen, final Intent launch) throws Exception {
    // Storage is marked as mounted before any service or screen starts.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    server = MediaServer.start(MediaServer.PORT);
    final Application app = RuntimeEnvironment.getApplication();
    player = HostServices.start(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class),
        new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
    cache = HostServices.start(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    // If opening fails, the constructor throws and ScreenCase never gets a harness to close, so
    // the services and the server are released here before the error is rethrown.
    try {
      open(screen, launch);
    }
    catch (final Exception | AssertionError e) {
      close();
      throw e;
    }
  }

  void open(final Class<T> screen, final Intent launch) throws Exception {
    // setup() drives the activity through create, start and resume and makes it visible.
    controller = Robolectric.buildActivity(screen, launch).setup();
    activity = controller.get();
    run();
  }

  /** Closes the screen (as Back would) and opens it again with the given launch intent. */
  void reopen(final Class<T> screen, final Intent launch) throws Exception {
    // The activity is destroyed as Back would do it, and the run flushes any service work that
    // caused. The services and the server stay up for the new activity.
    controller.pause().stop().destroy();
    run();
    open(screen, launch);
  }

  /** The toolbar's menu item. */
  MenuItem toolbarItem(final int id) {
    // findItem returns null when the toolbar has no such item; the refresh test relies on that.
    return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(id);
  }

  void close() throws Exception {
    try {
      // controller is null when the constructor failed before the activity was built.
      if (controller != null) {
        controller.pause().stop().destroy();
        // Work triggered by destroying the activity is run before stopAll, so it can still reach
        // the services.
        HostServices.run();
      }
    }
    finally {
      HostServices.stopAll();
      server.stop();
    }
  }

  /** Lets the services do what was asked of them and the screen take their answers. */
  List<Intent> run() throws Exception {
    // The services go first and the looper second, so the screen sees the results on the same
    // call.
    final List<Intent> others = HostServices.run();
    shadowOf(Looper.getMainLooper()).idle();
    return others;
  }

  RecyclerView rows() {
    final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    // Every call measures and lays out the list at 480 by 2000 pixels, so view holders exist for
    // the rows that fit. findViewHolderForAdapterPosition returns null for rows outside that area.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 2000);
    return recycler;
  }

  View row(final int position) {
    return rows().findViewHolderForAdapterPosition(position).itemView;
  }

  List<String> rowTitles() {
    final List<String> titles = new ArrayList<String>();
    final RecyclerView recycler = rows();
    // Titles are read for every adapter position, so all rows must fit in the laid-out area.
    for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
      titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
    }
    return titles;
  }

  String text(final int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  void click(final int id) throws Exception {
    activity.findViewById(id).performClick();
    run();
  }

  /** The row's context menu as a long press builds it. */
  ContextMenu contextMenu(final int position) {
    // createContextMenu fills this builder the way a long press does, without showing a menu.
    final ContextMenu menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    return menu;
  }

  /** The groups of the row's context menu, in order. */
  List<Integer> menuGroups(final int position) {
    final List<Integer> groups = new ArrayList<Integer>();
    final ContextMenu menu = contextMenu(position);
    for (int i = 0; i < menu.size(); i++) {
      groups.add(menu.getItem(i).getGroupId());
    }
    return groups;
  }

  /** Picks an item of the row's context menu; the services have not answered yet. */
  boolean select(final int position, final int group) {
    final ContextMenu menu = contextMenu(position);
    for (int i = 0; i < menu.size(); i++) {
      final MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        return activity.onContextItemSelected(item);
      }
    }
    throw new AssertionError("no item of group " + group + " for row " + position + ": " + menuGroups(position));
  }

  /** Picks an item of the row's context menu and lets the services answer. */
  boolean pick(final int position, final int group) throws Exception {
    final boolean handled = select(position, group);
    run();
    return handled;
  }

  String rowStatus(final int position) {
    final TextView status = (TextView) row(position).findViewById(R.id.row_status);
    // A hidden status reads as "", not as its leftover text.
    return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
  }

  boolean option(final int id) throws Exception {
    // The menu item carries only an id, which the screen's handler switches on.
    final boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
    run();
    return handled;
  }
}

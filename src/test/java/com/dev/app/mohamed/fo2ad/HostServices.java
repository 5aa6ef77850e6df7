/*
 * A static map ties each service class to the controller of its running instance. start adds an
 * entry, stopAll destroys and clears them all, and run routes each started intent to the running
 * instance of its class, else to a new intent service, else back to the caller. The map is shared
 * by every test in the JVM, so tests call stopAll when tearing down or before starting a
 * replacement. await polls a condition while letting both real threads and main-looper time move
 * on.
 */
package com.dev.app.mohamed.fo2ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper playing the host's part for services: binds the bound ones, hands started intents to
 * running services, runs intent services, and waits for background work.
 */
final class HostServices {

  /**
   * One entry per class: starting a second service of the same class replaces the entry without
   * destroying the first.
   */
  private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

  private HostServices() {
  }

  /** Creates a service that is started, and bound with the given intents, as the host would. */
  static <T extends Service> T start(final Class<T> type, final Intent... binds) {
    // Only onCreate runs here; started commands arrive later through run or a direct
    // onStartCommand call.
    final ServiceController<T> controller = Robolectric.buildService(type).create();
    running.put(type, controller);
    final Application app = RuntimeEnvironment.getApplication();
    for (final Intent bind : binds) {
      // Each bind intent is matched to this instance's onBind binder, so a later bindService with
      // a matching intent gets this instance.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), controller.get().onBind(bind));
    }
    return controller.get();
  }

  /** Destroys the running services (the broadcast manager outlives a test). */
  static void stopAll() {
    for (final ServiceController<? extends Service> controller : running.values()) {
      // onDestroy may start more intents; they stay queued until the next run.
      controller.destroy();
    }
    running.clear();
  }

  /** Delivers every started intent until none is left; returns those no service took. */
  @SuppressWarnings("unchecked")
  static List<Intent> run() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> others = new ArrayList<Intent>();
    // Idling first queues intents started by posted work before the loop reads them.
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
      // The intent must name an explicit component; the class is found by reflection from that
      // name.
      final Class<?> type = Class.forName(next.getComponent().getClassName());
      if (running.containsKey(type)) {
        running.get(type).get().onStartCommand(next, 0, 1);
      }
      else if (IntentService.class.isAssignableFrom(type)) {
        // Each intent gets a new intent service instance, which handles it synchronously on the
        // test thread.
        Robolectric.buildIntentService((Class<? extends IntentService>) type, next).create().handleIntent();
      }
      else {
        others.add(next);
      }
      // Idling after each delivery lets the intents it causes join the queue this loop keeps
      // reading.
      shadowOf(Looper.getMainLooper()).idle();
    }
    return others;
  }

  /** Idles the main looper until the condition holds (background tasks post their results there). */
  static void await(final BooleanSupplier condition) throws InterruptedException {
    // At most 100 rounds of 50 ms each, about 5 s of wall time and 5 s of looper time; the
    // condition may still be false on return, so callers assert afterwards.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }
  }
}

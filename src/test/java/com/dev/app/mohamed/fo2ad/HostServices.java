package com.dev.app.mohamed.fo2ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: runs the started intent services as the host would, and waits for background work. */
final class HostServices {

  private HostServices() {
  }

  /** Runs every started IntentService until none is left; returns the other started intents. */
  @SuppressWarnings("unchecked")
  static List<Intent> run() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> others = new ArrayList<Intent>();
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
      final Class<?> type = Class.forName(next.getComponent().getClassName());
      if (IntentService.class.isAssignableFrom(type)) {
        Robolectric.buildIntentService((Class<? extends IntentService>) type, next).create().handleIntent();
      }
      else {
        others.add(next);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    return others;
  }

  /** Idles the main looper until the condition holds (background tasks post their results there). */
  static void await(final BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }
  }
}

/*
 * Sets Robolectric's media player shadow so any source reports a length of TRACK_MILLIS, keeps the
 * newest shadow player, and records local broadcasts for the actions asked for. Tests use extras
 * to read one extra from every recorded broadcast of an action, in arrival order, and playing to
 * check that the newest player is started on a given URI.
 */
package com.dev.app.mohamed.fo2ad;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test helper: every data source plays for a given length, as the host would; records broadcasts. */
final class PlayerStandIn {

  /**
   * Tests idle 100 ms past this length to let a track finish.
   */
  static final int TRACK_MILLIS = 5000;

  /**
   * Replaced each time a player is created, so it always holds the newest one; null until a player
   * exists.
   */
  ShadowMediaPlayer player;

  final List<Intent> received = new ArrayList<Intent>();

  PlayerStandIn() {
    // These shadow settings are static, so the most recently constructed instance decides where
    // later players are recorded.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
  }

  /** Records the local broadcasts with the given actions. */
  PlayerStandIn listen(final String... actions) {
    final IntentFilter filter = new IntentFilter();
    for (final String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        received.add(intent);
      }
    }, filter);
    return this;
  }

  List<String> extras(final String action, final String extra) {
    final List<String> values = new ArrayList<String>();
    for (final Intent intent : received) {
      if (action.equals(intent.getAction())) {
        // String.valueOf turns a missing extra, or a missing bundle, into the text "null", so such
        // broadcasts still take a place in the list.
        values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(extra) : null));
      }
    }
    return values;
  }

  boolean playing(final String uri) {
    // Both sides go through DataSource.toDataSource so the URI is compared in the same form the
    // shadow stores.
    return player != null && player.getState() == ShadowMediaPlayer.State.STARTED
        && DataSource.toDataSource(uri).equals(player.getDataSource());
  }
}

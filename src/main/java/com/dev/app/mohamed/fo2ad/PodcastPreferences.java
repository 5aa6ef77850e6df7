/*
 * Reads the player type from the default shared preferences and falls back to STREAM when the key
 * is unset.
 */
package com.dev.app.mohamed.fo2ad;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings.
 */
public final class PodcastPreferences {

  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(final Context ctx) {
    // valueOf throws for a stored name that matches no PlayerType.
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx).getString("player_type", PlayerType.STREAM.name()));
  }
}

/*
 * A static reader; nothing here writes the setting.
 */
package com.syriVan;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences: the player type, STREAM unless one
 * is stored under "player_type".
 */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(Context _context) {
    final String name = PreferenceManager.getDefaultSharedPreferences(_context).getString("player_type", PlayerType.STREAM.name());
    // Enum.valueOf throws IllegalArgumentException for a stored name that no PlayerType has.
    return PlayerType.valueOf(name);
  }
}

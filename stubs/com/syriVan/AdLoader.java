/*
 * Both static calls return at once, never touching their arguments.
 */
package com.syriVan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ad, so the screens' ad
 * container stays empty.
 */
public final class AdLoader {
  private AdLoader() {
  }

  /** Would show an ad in _container (which may be null); shows none. */
  public static void load(Activity _activity, LinearLayout _container) {
  }

  /** Would fetch new ads; there are none to fetch. */
  public static void refresh() {
  }
}

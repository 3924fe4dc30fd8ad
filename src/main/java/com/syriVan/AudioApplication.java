/*
 * Keeps a static reference to the application context, set in onCreate, which runs before any
 * activity or service of the app is created.
 */
package com.syriVan;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the helpers that take none: DeviceState and AudioCacheMap.
 */
public class AudioApplication extends Application {
  /**
   * Null until onCreate has run; AudioCacheMap.getDirectory reads it.
   */
  static Context context;

  @Override
  public void onCreate() {
    super.onCreate();
    context = this;
  }
}

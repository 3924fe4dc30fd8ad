/*
 * Answers from any thread whether the device is online and whether a background download may run
 * now, through the system connectivity service.
 */
package com.syriVan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network, read through the application context (AudioApplication.context)
 * from any thread.
 */
public final class DeviceState {
  private DeviceState() {
  }

  public static boolean isNetworkAvailable() {
    final NetworkInfo info = connectivity().getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /** Downloads that nobody is waiting for run only on an unmetered network, such as Wi-Fi. */
  public static boolean isDownloadAllowed() {
    // A metered connection such as mobile data fails the test even when it is connected.
    return isNetworkAvailable() && !connectivity().isActiveNetworkMetered();
  }

  private static ConnectivityManager connectivity() {
    return (ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }
}

package com.syriVan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network, through the application context. */
public final class ConnectivityUtil {
  private ConnectivityUtil() {
  }

  public static boolean isConnected() {
    final ConnectivityManager manager = (ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo network = manager.getActiveNetworkInfo();
    return network != null && network.isConnected();
  }
}

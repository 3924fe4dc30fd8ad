/*
 * Looks up the application's label resource id and turns a resource id into its string, giving
 * share text a fallback name.
 */
package com.syriVan;

import android.content.Context;

/**
 * The name a share text gives when it has no track to name: the app's own, by the string resource
 * of its label (the brand id).
 */
public final class NameFormatter {
  private NameFormatter() {
  }

  public static int getDefaultBrandId(Context _context) {
    return _context.getApplicationInfo().labelRes;
  }

  public static String getDefaultName(Context _context, int _brandId) {
    return _context.getString(_brandId);
  }
}

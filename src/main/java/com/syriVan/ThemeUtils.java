/*
 * Static helpers: resolveThemeRes finds a theme resource, resolveTheme classes it as light or
 * dark, and the colour functions give text colours for that class.
 */
package com.syriVan;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from a screen's theme, and the text colours of a toolbar theme, which is
 * either dark (light text) or light (dark text).
 */
public final class ThemeUtils {
  static final int THEME_DARK = 1;
  static final int THEME_LIGHT = 2;

  private ThemeUtils() {
  }

  /** The colour the theme's attribute _attr holds, 0 when it holds none. */
  public static int resolveColor(Context _context, int _attr) {
    // A one-attribute array puts the wanted value at index 0; recycling in finally hands the
    // TypedArray back even when getColor throws.
    final TypedArray values = _context.obtainStyledAttributes(new int[] { _attr });
    try {
      return values.getColor(0, 0);
    } finally {
      values.recycle();
    }
  }

  /** The style or theme resource the theme's attribute _attr names, 0 when it is unset. */
  public static int resolveThemeRes(Context _context, int _attr) {
    final TypedValue value = new TypedValue();
    // With resolveRefs false a reference keeps its resource id in data; a literal value or an
    // absent attribute gives 0.
    return _context.getTheme().resolveAttribute(_attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
  }

  /** THEME_LIGHT or THEME_DARK, as the style _themeRes says with isLightTheme (dark unless set). */
  public static int resolveTheme(Context _context, int _themeRes) {
    final TypedArray values = _context.obtainStyledAttributes(_themeRes, new int[] { R.attr.isLightTheme });
    try {
      return values.getBoolean(0, false) ? THEME_LIGHT : THEME_DARK;
    } finally {
      values.recycle();
    }
  }

  /** The primary text colour of the theme: opaque white on dark, 87% black on light. */
  public static int getDefaultThemeColor(int _theme) {
    // Alpha 0xde is 222 of 255.
    return _theme == THEME_LIGHT ? 0xde000000 : 0xffffffff;
  }

  /**
   * _color at the strength of the theme's secondary text (70% on dark, 54% on light), so that it
   * reads as the quieter shade of _color; _color itself for a theme that is neither.
   */
  public static int getColorForTheme(int _theme, int _color) {
    switch (_theme) {
      case THEME_DARK:
        // Keeps the RGB bits and replaces the alpha: 0xff112233 becomes 0xb3112233 on dark (0xb3
        // is 179 of 255) and 0x8a112233 on light (138 of 255).
        return (_color & 0x00ffffff) | 0xb3000000;
      case THEME_LIGHT:
        return (_color & 0x00ffffff) | 0x8a000000;
      default:
        return _color;
    }
  }
}

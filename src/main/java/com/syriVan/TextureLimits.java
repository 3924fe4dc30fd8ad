/*
 * Mutable statics shared across threads; volatile makes a value written while drawing visible at
 * once to readers on other threads.
 */
package com.syriVan;

/**
 * The largest bitmap the hardware canvas draws, as MaxTextureSizeLinearLayout reads it on its first
 * draw. Until then, 2048, the size every OpenGL ES 2.0 device supports.
 */
public final class TextureLimits {
  public static volatile int maxWidth = 2048;
  public static volatile int maxHeight = 2048;

  private TextureLimits() {
  }
}

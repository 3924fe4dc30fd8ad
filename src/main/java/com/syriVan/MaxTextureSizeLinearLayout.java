/*
 * A LinearLayout that, on its first draw, reads the largest bitmap size a hardware-accelerated
 * canvas accepts and stores it in the shared TextureLimits fields.
 */
package com.syriVan;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
  public MaxTextureSizeLinearLayout(Context _context, AttributeSet _attrs) {
    super(_context, _attrs);
    // Layouts skip onDraw by default; clearing the flag makes the first draw run.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context _context, AttributeSet _attrs, int _defStyle) {
    super(_context, _attrs, _defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
      TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
    }

    // One reading is enough, so drawing is turned off again; on software canvases or before API 14
    // the limits stay as they were.
    setWillNotDraw(true);
  }
}

/*
 * Glide module that asks images to be decoded as 32-bit ARGB_8888 where possible, and registers no
 * extra components.
 */
package com.syriVan;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override public final void applyOptions(final Context _context, final GlideBuilder _builder) {
    _builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override public final void registerComponents(final Context _context, final Glide _glide) {
  }
}

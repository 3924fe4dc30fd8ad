package com.syriVan;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
  @Override public final void a(final f_2 _options) {
    // Prefer full 32-bit ARGB_8888 decoding for image quality.
    _options.g = DecodeFormat.PREFER_ARGB_8888;
  }
}

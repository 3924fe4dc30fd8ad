package com.syriVan;

/**
 * The download cache as the screens see it: AudioCacheService implements it. The screens only hold
 * it in a field, so it declares nothing.
 */
public interface CacheApi {
}

/*
 * A single-value enum; STREAM is the only kind listed.
 */
package com.syriVan;

/**
 * How the player plays a track: STREAM plays it from its url as it arrives.
 */
public enum PlayerType {
  STREAM
}

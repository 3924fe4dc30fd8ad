/*
 * Plain constants; each operation has in-progress, done and error states, and loading and
 * expanding also have cancelled ones.
 */
package com.syriVan;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands; kept in preferences by name(), so the
 * names stay as they are.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}

/*
 * Three groups, for loading, expanding and saving, each with a running state and its outcomes;
 * UNKNOWN stands apart from them.
 */
package com.cyvario.acc;

//What a playlist manager last did with its playlist; the managers persist it by name.
public enum PlaylistStatus {
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}

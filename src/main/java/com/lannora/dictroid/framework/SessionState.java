/*
 * Lifecycle states that the session service reports to status listeners.
 */
package com.lannora.dictroid.framework;

public enum SessionState {
  DORMANT, SET_UP, ALIVE, TEAR_DOWN, REQUEST_FOR_ACTIVITY
}

/*
 * Callback for session state changes, carrying an accompanying status message.
 */
package com.lannora.dictroid.framework;

public interface StatusListener {

  void onStatusChanged(SessionState state, CharSequence message);
}

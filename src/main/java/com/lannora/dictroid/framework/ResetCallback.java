/*
 * State listener that disables pro features on the controller on any state change, ignoring the
 * state value.
 */
package com.lannora.dictroid.framework;

import com.lannora.dictroid.util.StateListener;

class ResetCallback implements StateListener {
  final AppController owner;

  ResetCallback(AppController owner) {
    this.owner = owner;
  }

  @Override
  public void onStateChanged(int state) {
    owner.disablePro();
  }
}

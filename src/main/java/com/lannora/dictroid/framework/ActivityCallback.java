package com.lannora.dictroid.framework;

import android.app.Activity;

/**
 * A callback interface for an action to be performed on an activity.
 */
public interface ActivityCallback {

	/**
	 * @return true if the callback should be applied
	 */
	public boolean shouldApply();

	/**
	 * Acts on the given activity; applies only when shouldApply returns true.
	 */
	public void onActivity(Activity immediate);
}

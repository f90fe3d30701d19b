/*
 * Gives each view passed to onView a GestureTouchListener that feeds touches to one shared
 * GestureDetector.
 */
package com.lannora.dictroid.ui;

import android.view.GestureDetector;
import android.view.View;

import com.lannora.dictroid.framework.ViewCallback;

/**
 * Attach the gestures to the correct views.
 * 
 * 
 */
class GestureAttacher implements ViewCallback {
	
	/**
	 * GestureTouchListener reads lastTagId through this field.
	 */
	final BrowseActivity activity;
	private final GestureDetector detector;

	GestureAttacher(BrowseActivity activity, GestureDetector detector) {
		this.activity = activity;
		this.detector = detector;
	}

	@Override
	public void onView(View view) {
		view.setOnTouchListener(new GestureTouchListener(this, detector, view));
	}

}

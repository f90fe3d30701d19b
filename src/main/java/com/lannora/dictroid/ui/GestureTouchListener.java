package com.lannora.dictroid.ui;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener {

	private final View view;
	final GestureAttacher attacher;
	private final GestureDetector detector;

	GestureTouchListener(GestureAttacher attacher, GestureDetector detector,
			View view) {
		this.attacher = attacher;
		this.detector = detector;
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event == null)
			return false;
		try {
			// may throw a NullPointerException on some platforms
			detector.onTouchEvent(event);
		} catch (NullPointerException e) {
			Log.w(BrowseActivity.TAG, "onTouchEventNPE");
			// The failing event is reported as consumed and never reaches the view.
			return true;
		}
		// an ACTION_UP shortly after a navigation gesture is not passed on to
		// the view
		if (event.getAction() != MotionEvent.ACTION_UP
				|| (System.currentTimeMillis() - attacher.activity.lastTagId >= 500)) {
			view.onTouchEvent(event);
		}
		// Every event counts as consumed, so the view only gets what is forwarded above. For
		// example, an ACTION_UP 300 ms after a fling is dropped.
		return true;

	}
}

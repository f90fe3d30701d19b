package com.lannora.dictroid.ui;

import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lannora.hanping.app.R;

/**
 * Turns flings into navigation between entries (up/down) and sub-entries
 * (left/right).
 * 
 */
class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

	private final int minDistance;
	private final int minVelocity;
	final BrowseActivity activity;
	private final View view;
	private final LinearLayout layout;
	private Rect drawingRect = new Rect();

	FlingGestureListener(BrowseActivity activity, View rootVew, LinearLayout layout, int minDistance, int minVelocity) {
		this.activity = activity;
		this.view = rootVew;
		this.layout = layout;
		this.minDistance = minDistance;
		this.minVelocity = minVelocity;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Cache this, until onDown gets called again
		view.getDrawingRect(drawingRect);
		// True when the content extends below the visible area, and likewise above for the starred
		// state.
		activity.cachedSearchState = layout.getBottom() > drawingRect.bottom;
		activity.cachedStarredState = layout.getTop() < drawingRect.top;
		// Note we always return super's, never true here, since we are just
		// managing the cache
		return super.onDown(e);
	}

	/**
	 * @return true if the fling was handled, false otherwise.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if ((null == e1) || (null == e2))
			return false;
		float dX = Math.abs(e2.getRawX() - e1.getRawX());
		float dY = Math.abs(e2.getRawY() - e1.getRawY());
		// Distances are summed in raw screen pixels. For example, 30 across plus 40 down gives 70.
		if (dX + dY < minDistance) {
			// require minimum travel to do something
			return false;
		}
		// Only the faster axis has to reach minVelocity.
		float maxVelocity = Math.max(Math.abs(velocityX), Math.abs(velocityY));
		if (maxVelocity < minVelocity) {
			return false; // not enough velocity
		}
		// An axis wins only at twice the other's speed. 600/250 counts as horizontal, while
		// 400/300 matches neither and is not handled.
		if (Math.abs(velocityX) >= Math.abs(2 * velocityY)) {
			// left right preference
			boolean right = velocityX > 0;
			Log.d(BrowseActivity.TAG, "Performing left/right: " + right);
			boolean success = activity.navigateSubEntry(right);
			if (success) {
				// hide the current toast
				activity.browseContext.dictContext.getAppConfig().showToast(null);
				// Holds a time here. GestureTouchListener drops an ACTION_UP within 500 ms of it.
				activity.lastTagId = System.currentTimeMillis();
			} else
				activity.browseContext.dictContext.getAppConfig().showToastRes(R.string.no_more_entries);
			// Consumed even when there is no further sub-entry, after the toast.
			return true;
		} else if (Math.abs(velocityY) >= Math.abs(2 * velocityX)) {
			// Note, if the cache matches the condition (more below/above), then
			// it isn't a gesture related to the text view.
			boolean up = velocityY < 0;
			if ((up && activity.cachedSearchState == Boolean.TRUE)
					|| !up && activity.cachedStarredState == Boolean.TRUE) {
				// The fling is left to the scrolling view.
				return false;
			}
			Log.d(BrowseActivity.TAG, "Performing up/down: " + up);
			boolean success = activity.navigateEntry(up);

			if (success)
				activity.lastTagId = System.currentTimeMillis();
			return true;
		}
		return false;
	}
}

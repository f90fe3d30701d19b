/*
 * TabHost that ignores touch-mode changes. Because super is not called, TabHost's own handling of
 * them is skipped.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class TabHostExtended extends TabHost {
	public TabHostExtended(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabHostExtended(Context context) {
		super(context);
	}

	@Override
	public void onTouchModeChanged(boolean isInTouchMode) {
		// do nothing
	}
}

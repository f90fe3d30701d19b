/*
 * Sets the left and right bottom strip drawables of a tab widget.
 */
package com.lannora.dictroid.ui;

import android.widget.TabWidget;

import com.lannora.hanping.app.R;

class TabStyler {
	static void styleTabs(TabWidget tabWidget) {
		tabWidget.setLeftStripDrawable(R.drawable.tab_bottom_left);
		tabWidget.setRightStripDrawable(R.drawable.tab_bottom_right);
	}
}

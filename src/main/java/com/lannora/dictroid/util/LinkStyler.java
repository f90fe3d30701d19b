/*
 * Interface for styling a TextView's links and reporting whether they should be underlined.
 */
package com.lannora.dictroid.util;

import android.widget.TextView;

public interface LinkStyler {
	
	void applyStyle(TextView textView);
	
	boolean shouldUnderline();

}

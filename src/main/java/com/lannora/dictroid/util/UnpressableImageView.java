/*
 * ImageView that passes false to super on every setPressed call. Pressed state is never set, even
 * when a parent propagates presses to its children.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that never shows a pressed state.
 */
public class UnpressableImageView extends ImageView {
	
	public UnpressableImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public UnpressableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnpressableImageView(Context context) {
		super(context);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(false);
	}
}

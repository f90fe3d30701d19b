/*
 * A clickable text span whose subclasses supply the click action, while this class sets the link
 * color and underline each time the text is drawn. Red, blue and green presets are provided.
 */
package com.lannora.dictroid.util;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class StyledClickableSpan extends ClickableSpan {
	
	public static final int COLOR_RED = Color.rgb(192, 48, 48);
	public static final int COLOR_BLUE = Color.rgb(128, 176, 255);
	public static final int COLOR_GREEN = Color.rgb(48, 160, 48);
	
	private final Integer color;
	private final boolean underlined;

	/**
	 * A null color uses the default link color, 0 keeps the current color.
	 * The link is not underlined.
	 */
	public StyledClickableSpan(Integer color) {
		this(color, false);
	}

	public StyledClickableSpan(Integer color, boolean underlined) {
		this.color = color;
		this.underlined = underlined;
	}

	@Override
	public void updateDrawState(TextPaint textPaint) {
		// A null color uses the paint's link color, 0 leaves the paint's current color, and any
		// other value, such as COLOR_RED, is applied as it is.
		if(color == null)
			textPaint.setColor(textPaint.linkColor);
		else if(color != 0)
			textPaint.setColor(color);
		textPaint.setUnderlineText(isUnderlined());
	}
	
	/**
	 * Subclasses can override this to decide underlining themselves.
	 */
	protected boolean isUnderlined() {
		return underlined;
	}
}

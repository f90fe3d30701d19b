/*
 * TextView that catches an IndexOutOfBoundsException while measuring and a NullPointerException
 * while drawing. It replaces styled text with its plain String form and tries once more. The first
 * failure of each kind in a view is reported with the text, context class and SDK level, but only
 * while a persisted boolean preference for that kind is unset. Reporting then sets that
 * preference, so each install reports each kind at most once.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A TextView that recovers from exceptions thrown while measuring or drawing
 * non-String text by falling back to the plain string, and logs the text that
 * caused the problem.
 */
public class SafeTextView extends TextView {
	public SafeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SafeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SafeTextView(Context context) {
		super(context);
	}
	
	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		try {
			super.onMeasure(widthSpec, heightSpec);
		} catch (IndexOutOfBoundsException iobe) {
			CharSequence text = getText();
			// Blank or String text has no spans to drop, so the error is only logged and measuring
			// is not retried.
			if (StringUtils.isBlank(text) || (text instanceof String)) {
				ErrorReporter.logErrorWithDetails("onMeasureExceptionForUnexpectedText", iobe,
						Collections.singletonMap(
								TEXT_KEY,
								String.valueOf(text)),
						getContext());
			} else {
				String textString = text.toString();
				
				setText(
						textString);
				
				// measureRetryPending limits the report check to this view's first failure. Later
				// failures still convert the text and measure again.
				if (this.measureRetryPending) {
					this.measureRetryPending = false;
					Context context = getContext();
					EmberPreferences preferences = 
							EmberPreferences.getInstance(
									context);
					if (!preferences.getBoolean(
							ARSLB_KEY,
							false)) {
						Map<String, String> details =
								new TreeMap<String, String>();
						details.put(TEXT_KEY, String.valueOf(textString));
						details.put(
								"contextCls", context.getClass().toString());
						details.put("sdk", String.valueOf(AppUtils.getSdkLevel()));
						ErrorReporter.logErrorWithDetails(
								ARSLB_KEY,
								iobe,
								details, context);
						
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(
								ARSLB_KEY,
								true);
						editor.commit();
					}
				}
				
				// A second exception here is not caught and reaches the caller.
				super.onMeasure(widthSpec, heightSpec);
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (NullPointerException npe) {
			CharSequence text = getText();
			
			// Unlike onMeasure, blank or String text still gets the second draw attempt.
			if (!StringUtils.isBlank(text)) {
				String textString = text.toString();
				setText(
						textString);
				text = textString;
			}
			
			if (this.drawRetryPending) {
				this.drawRetryPending = false;
				
				Context context = getContext();
				EmberPreferences preferences = 
						EmberPreferences.getInstance(
								context);
				
				if (!preferences.getBoolean(
						ARDLB_KEY,
						false)) {
					Map<String, String> details =
							new TreeMap<String, String>();
					details.put(TEXT_KEY, String.valueOf(text));
					details.put(
							"contextCls", context.getClass().toString());
					details.put(
							"sdk",
							String.valueOf(AppUtils.getSdkLevel()));
					ErrorReporter.logErrorWithDetails(
							ARDLB_KEY,
							npe,
							details,
							context);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(
							ARDLB_KEY,
							true);
					editor.commit();
				}
			}
			
			// attempt repair
			try {
				super.onDraw(canvas);
			} catch (Exception e) {
				// A failing second draw is logged with the first exception and not rethrown.
				ErrorReporter.logErrorWithDetails(
						"dlbSecondTryError",
						npe,
						null,
						getContext());
			}
		}
	}
	
	private boolean measureRetryPending = true;
	
	private boolean drawRetryPending = true;
	
	private static final String TEXT_KEY = "text";

	private static final String ARSLB_KEY = "arslb";

	private static final String ARDLB_KEY = "ardlb";
}

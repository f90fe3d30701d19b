/*
 * Provides a handwriting view that only inflates its layout into itself. Every HandwritingView
 * method has an empty body, so listeners, configurators, progress and show or hide calls have no
 * effect.
 */
package com.lannora.dictroid.ui.lite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lannora.dictroid.audio.HanziPrefs;
import com.lannora.dictroid.ui.HandwritingView;
import com.lannora.dictroid.ui.RecognizeListener;
import com.lannora.hanping.app.R;

public class HandwritingViewImpl extends LinearLayout implements HandwritingView {
	public HandwritingViewImpl(Context context) {
		// Delegates with null attributes, for when the view is created in code rather than from a
		// layout.
		this(context, null);
	}

	public HandwritingViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With attachToRoot set to true, the inflated views become children of this LinearLayout.
		LayoutInflater.from(context).inflate(R.layout.handwriting_view, this, true);
	}

	@Override
	public void setOnRecognizeListener(RecognizeListener listener) {
	}

	@Override
	public void reset() {
	}

	@Override
	public void showProgress() {
	}

	@Override
	public void setHanziConfigurator(HanziPrefs hanziConfigurator) {
	}

	@Override
	public void setOnBackClickListener(View.OnClickListener listener) {
	}

	@Override
	public void dismiss() {
	}

	@Override
	public void hide() {
	}

	@Override
	public void show() {
	}
}

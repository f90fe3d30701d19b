/*
 * Declares what a handwriting input widget offers: visibility and progress control, reset and
 * dismissal, plus hooks for recognition, the back button and Hanzi preferences.
 */
package com.lannora.dictroid.ui;

import android.view.View;

import com.lannora.dictroid.audio.HanziPrefs;

/**
 * Interface for the handwriting view widget.
 * 
 */
public interface HandwritingView {

	void setOnRecognizeListener(RecognizeListener listener);

	void show();

	void hide();

	void reset();

	void showProgress();

	void dismiss();

	boolean isShown();

	void setHanziConfigurator(final HanziPrefs hanziConfigurator);

	void setOnBackClickListener(View.OnClickListener listener);

}

package com.lannora.dictroid.ui;

/**
 * Listener for the handwriting view widget
 * 
 */
public interface RecognizeListener {

}

package com.lannora.dictroid.util;

import android.graphics.Typeface;

import java.io.File;

/**
 * Loads a font from the file system
 */
class FontLoader {

	/**
	 * Builds the Typeface straight from a file path, not from app assets.
	 */
	static Typeface loadTypeface(File fontFile) {
		return Typeface.createFromFile(fontFile);
	}
}

/*
 * Accepts directories except those whose names end in .tmp, for getAudioSubDirs.
 */
package com.lannora.dictroid.audio;

import java.io.File;
import java.io.FileFilter;

class NonTmpDirFilter implements FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() && !f.getName().endsWith(".tmp");
	}
}

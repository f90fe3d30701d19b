/*
 * Accepts only regular files whose names end in _info.xml; getAudioInfos parses each one accepted.
 */
package com.lannora.dictroid.audio;

import java.io.File;
import java.io.FileFilter;

class InfoXmlFileFilter implements FileFilter {

	@Override
	public boolean accept(File f) {
		if (!f.isFile())
			return false;
		return f.getName().endsWith("_info.xml");
	}
}

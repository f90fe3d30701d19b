/*
 * Same test as InfoXmlFileFilter; getInfoNames strips _info.xml from each accepted name.
 */
package com.lannora.dictroid.audio;

import java.io.File;
import java.io.FileFilter;

class InfoXmlNameFilter implements FileFilter {

	@Override
	public boolean accept(File f) {
		if (!f.isFile())
			return false;
		return f.getName().endsWith("_info.xml");
	}
}

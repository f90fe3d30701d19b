/*
 * Accepts only directories whose name Language.fromCode recognises as a subject code, and always
 * rejects "prefs", null and plain files.
 */
package com.lannora.dictroid.util;

import java.io.File;
import java.io.FileFilter;

class SubjectDirFilter implements FileFilter {
	@Override
	public boolean accept(File pathname) {
		boolean accept;
		if (pathname == null || !pathname.isDirectory())
			accept = false;
		else {
			String directoryName = pathname.getName();
			if ("prefs".equals(directoryName))
				accept = false;
			else {
				Language subject = Language.fromCode(directoryName);
				accept = subject != null;
			}
		}
		return accept;
	}
}

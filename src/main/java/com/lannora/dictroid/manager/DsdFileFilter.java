/*
 * Accepts a file only when AppUtils.getFileExtension returns exactly "dsd"; listDictUrls uses it
 * to pick dictionary files.
 */
package com.lannora.dictroid.manager;

import com.lannora.dictroid.util.AppUtils;

import java.io.File;
import java.io.FileFilter;

class DsdFileFilter implements FileFilter {

    @Override
    public boolean accept(final File file) {
        return "dsd".equals(AppUtils.getFileExtension(file));
    }
}

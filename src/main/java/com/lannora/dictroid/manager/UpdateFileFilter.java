/*
 * Accepts files whose names end in ".update"; listDictUrls strips UPDATE_EXT's length to recover
 * the target name.
 */
package com.lannora.dictroid.manager;

import java.io.File;
import java.io.FileFilter;

class UpdateFileFilter implements FileFilter {

    static final String UPDATE_EXT = ".update";

    @Override
    public boolean accept(final File file) {
        return file.getName().endsWith(UPDATE_EXT);
    }
}

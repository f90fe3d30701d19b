package com.lannora.dictroid.audio;

import com.lannora.dictroid.util.AppUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts regular .mp3 files whose base name parses as a millisecond timestamp more than 10 s old.
 * For example, at now=12000, 1000.mp3 has age 11000 and is accepted. Non-numeric names are never
 * accepted.
 */
class CachedMp3Filter implements FileFilter {

    CachedMp3Filter(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public boolean accept(File file) {
        boolean accept = false;
        if (file.isFile() && "mp3".equals(AppUtils.getFileExtension(file))) {
            final String baseName = AppUtils.getFileBaseName(file);
            long time;
            try {
                time = Long.valueOf(baseName);
            } catch (Exception ignored) {
                return false;
            }
            //this is a file that was saved to the cache dir
            //don't touch it unless it's almost certainly not in use any longer
            final long age = System.currentTimeMillis() - time;
            long maxAge = 10000;
            if (age > maxAge) {
                accept = true;
            }
        }
        return accept;
    }

    final AudioPlayer audioPlayer;

}

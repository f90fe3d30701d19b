/*
 * Moves each file unpacked from an audio zip. eem and mp3 files go to PinyinUtils.getAudioFile's
 * location, with parent directories created. Other files are renamed in place with the voice
 * prefix, so readme.txt with voice b becomes b_readme.txt.
 */
package com.lannora.dictroid.subject.zh;

import com.lannora.dictroid.audio.PinyinUtils;
import com.lannora.dictroid.download.EntryCallback;
import com.lannora.dictroid.util.AppUtils;

import java.io.File;
import java.util.zip.ZipEntry;

class VoiceFileHandler implements EntryCallback {

    final f service;

    private final String voice;

    VoiceFileHandler(f service, String voice) {
        this.service = service;
        this.voice = voice;
    }

    @Override
    public void onEntry(ZipEntry entry, File file) {
        final File newFile;
        final String extension = AppUtils.getFileExtension(file);
        final String newName;
        if ("eem".equals(extension) || "mp3".equals(extension)) {
            newFile = PinyinUtils.getAudioFile(file.getParentFile(), file.getName());
            newFile.getParentFile().mkdirs();
        } else {
            newName = voice + "_" + file.getName();
            newFile = new File(file.getParent(), newName);
        }
        // Deleting first clears any file already at the target so renameTo can put the new one
        // there.
        newFile.delete();
        file.renameTo(newFile);
    }
}

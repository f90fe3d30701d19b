/*
 * Immutable description of one dictionary install: the dictionary, its URI, the zip URLs to try in
 * order, the expected database length and the target directory. InstallerFactory hands these
 * values to DownloadInstaller.
 */
package com.lannora.dictroid.ui;

import android.net.Uri;

import com.lannora.dictroid.download.InstallResult;
import com.lannora.dictroid.util.Language;

import java.io.File;
import java.util.List;

/**
 * Describes where to fetch a dictionary from and the targetDir to install it
 * into
 */
public class InstallParams implements InstallResult {

	public final Language dictionary;
	public final Uri dictUri;
	public final List zipUrls;
	public final long expectedLength;
	public final File targetDir;

	public InstallParams(final Language dictionary, final Uri dictUri,
			final List zipUrls, final long expectedLength, final File targetDir) {
		this.dictionary = dictionary;
		this.dictUri = dictUri;
		// The list reference is stored as given; DownloadInstaller copies it into its own list
		// before consuming URLs.
		this.zipUrls = zipUrls;
		this.expectedLength = expectedLength;
		this.targetDir = targetDir;
	}

	@Override
	public String toString() {
		return "dictUri: " + dictUri + ", targetDir: " + this.targetDir
				+ ", uri: " + this.zipUrls.toString() + ", length: "
				+ this.expectedLength;
	}

}

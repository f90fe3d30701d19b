/*
 * Describes one downloadable catalog item and works out where to fetch it from. The language is
 * derived from the uri at construction, isDictionary checks the uri's section, and getUrls builds
 * an ordered list of candidates from a local copy and the owning AppCat's servers.
 */
package com.lannora.dictroid.util;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AppCatEntry {

	/**
	 * Back-reference that getUrls uses to read the catalog's current server list.
	 */
	final AppCat appCat;
	public final Language subject;
	public final Uri uri;

	public final int versionCode;
	public final String name;
	/**
	 * Not final; getUrls reads its current value on every call.
	 */
	public String path;
	public final long fullLength;

	public AppCatEntry(AppCat appCat, Uri uri, int versionCode, String name, String remotePath, long fullLength) {
		this.appCat = appCat;
		this.subject = Language.fromUri(uri);
		this.uri = uri;
		this.versionCode = versionCode;
		this.name = name;
		this.path = remotePath;
		this.fullLength = fullLength;
	}

	public boolean isDictionary() {
		return UriSection.parseSection(uri) == UriSection.DICT;
	}

	/**
	 * Returns candidates in order: a local file in external storage named after the last path
	 * segment, then one remote URL per server. Example: path "/d/en_raw.zip" checks "en_raw.zip",
	 * then "en.zip". replaceAll treats its pattern as a regex, so the dot matches any character.
	 */
	public List<URL> getUrls() {
		List<URL> urls = new LinkedList<URL>();
		int index = this.path.lastIndexOf('/');
		String fileName = index >= 0 ? this.path.substring(index + 1) : this.path;
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		if (!file.exists()) {
			file = new File(Environment.getExternalStorageDirectory(), fileName.replaceAll("_raw.zip", ".zip"));
		}
		if (file.exists()) {
			Log.i(AppCat.TAG, "Using local download file: " + file);
			try {
				urls.add(file.toURL());
			} catch (MalformedURLException e) {
				ErrorReporter.logErrorWithDetails("localAppCatUrlError", e, Collections.singletonMap("file", String
						.valueOf(file)), null);
			}
		}
		List<String> urlStrings = new LinkedList<String>();
		// A path starting with "/" is appended to each server in list order, default server first,
		// and a fixed host is used when there are no servers. Any other path is taken as a full
		// URL.
		if (this.path.startsWith("/")) {
			if (appCat.servers.isEmpty()) {
				urlStrings.add("http://appcat-host.example" + this.path);
			} else {
				Iterator<String> i = appCat.servers.iterator();
				while (i.hasNext()) {
					String server = i.next();
					urlStrings.add("http://" + server + this.path);
				}
			}
		} else {
			urlStrings.add(this.path);
		}
		// Malformed URLs are reported and left out instead of failing the whole list.
		for (String urlString : urlStrings) {
			try {
				urls.add(new URL(urlString));
			} catch (MalformedURLException e1) {
				ErrorReporter.logErrorWithDetails("remoteAppCatUrlError", e1, Collections.singletonMap("url",
						urlString), null);
			}
		}
		return urls;
	}

}

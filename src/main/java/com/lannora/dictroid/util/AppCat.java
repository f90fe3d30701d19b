/*
 * Parses an XML app catalog into lookup tables: download entries grouped by language and then uri,
 * announcements keyed by id, a server list, expiry rules and the latest stable version code.
 * Constructors either wrap a raw stream in a new pull parser or take a ready one; parse then walks
 * every event once and hands each appcat, announcement and adf start tag to its own handler. The
 * query methods read those tables without changing them.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppCat {

	static final String TAG = AppCat.class.getSimpleName();

	/**
	 * The outer map keeps languages in first-seen order. Each inner map keeps entries in document
	 * order, which getDictEntry relies on to pick the first dictionary.
	 */
	private final Map<Language, Map<Uri, AppCatEntry>> entriesBySubject = new LinkedHashMap<Language, Map<Uri, AppCatEntry>>();
	private final SparseArray<Announcement> announcements = new SparseArray<Announcement>();

	/**
	 * Ordered server hosts. parseAppCat clears the list and, when a default server is given, moves
	 * that server to the front, so AppCatEntry.getUrls tries it first.
	 */
	public final LinkedList<String> servers = new LinkedList<String>();

	/**
	 * Version codes that are expired for every signature. Both expiredAppVersionCodes and pipe
	 * items with a blank left side add to this set.
	 */
	private final Set<Integer> expiredVersionCodes = new HashSet<Integer>();
	/**
	 * Keyed by the text before the pipe in the expired attribute, which isExpired matches against
	 * the app's signature hash. An empty set means every version under that key is expired.
	 */
	private final Map<String, Set<Integer>> expiredSubjectVersions = new HashMap<String, Set<Integer>>();

	/**
	 * Stays -1 when the attribute is missing or not an integer, so isUpdateAvailable is false for
	 * any version code of -1 or more.
	 */
	public int latestStableVersionCode = -1;
	public final DataSource source;

	/**
	 * Used for downloaded catalogs: it marks the source REMOTE and moves defaultServer to the head
	 * of servers.
	 */
	public AppCat(InputStream rawXml, String defaultServer) throws IOException, XmlPullParserException {
		this(rawXml, DataSource.REMOTE, defaultServer);
	}

	public AppCat(InputStream rawXml, DataSource source) throws IOException, XmlPullParserException {
		this(rawXml, source, null);
	}

	/**
	 * Used for the catalog bundled as an XML resource; no default server is applied here.
	 */
	public AppCat(XmlPullParser parser, DataSource source) throws IOException, XmlPullParserException {
		this.source = source;
		parse(parser, null);
	}

	private AppCat(InputStream source, DataSource dataSource, String defaultServer) throws IOException, XmlPullParserException {
		this.source = dataSource;
		load(source, defaultServer);
	}

	private void load(InputStream rawXml, String defaultServer) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		// A null encoding lets the parser detect the encoding from the stream.
		parser.setInput(rawXml, null);
		parse(parser, defaultServer);
	}

	private void parse(XmlPullParser parser, String defaultServer) throws IOException, XmlPullParserException {
		boolean foundAppCat = false;
		int event = parser.getEventType();
		// Events are walked flat, so announcement and adf tags are handled wherever they sit, even
		// outside the appcat element.
		parsing: do {
			switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG: {
					String name = parser.getName();
					if ("appcat".equals(name)) {
						parseAppCat(defaultServer, parser);
						foundAppCat = true;
					} else if ("announcement".equals(name)) {
						parseAnnouncement(parser);
					} else if ("adf".equals(name)) {
						parseEntry(parser);
					} else if (!foundAppCat) {
						// unexpected tag before the appcat element
						break parsing;
					} else {
						Log.i(TAG, "ignoring tag: " + name);
					}
					break;
				}
				// The loop stops before dispatching END_DOCUMENT, so this throws only when the
				// parser is already at the end on entry, as with an empty input.
				case XmlPullParser.END_DOCUMENT:
					throw new IllegalStateException("unreachable code");
				default:
					break;
			}
			event = parser.next();
		} while (event != XmlPullParser.END_DOCUMENT);
		// Reached both after a full walk and after an early stop on an unknown leading tag. Either
		// way, a document without appcat fails here.
		if (!foundAppCat) {
			throw new IOException("Could not find appcat element");
		}
	}

	private void parseAppCat(String defaultServer, XmlPullParser parser) {
		// Cleared first so that repeated appcat tags don't stack their server lists.
		servers.clear();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attr = parser.getAttributeName(i);
			if ("expiredAppVersionCodes".equals(attr)) {
				// Items are not trimmed, so "12, 15" yields only 12, because " 15" fails
				// Integer.parseInt and is skipped.
				for (String code : Arrays.asList(parser.getAttributeValue(i).split(","))) {
					try {
						int versionCode = Integer.parseInt(code);
						expiredVersionCodes.add(versionCode);
					} catch (Exception e1) {
						continue;
					}
				}
			} else if ("expired".equals(attr)) {
				// Each comma item has the form key|versionCode. "|42" expires version 42 for
				// everyone, "K|" expires every version under key K, and "K|7,K|9" gives K the set
				// {7, 9}.
				String value = parser.getAttributeValue(i);
				for (String packageVersionExpiration : Arrays.asList(value.split(","))) {
					int pipeIndex = packageVersionExpiration.indexOf('|');
					// A malformed item reports the whole attribute and returns, so later
					// attributes, including servers and the default-server move, are never read.
					// Items already added stay.
					if (pipeIndex < 0) {
						Map<String, String> details = Collections.singletonMap("value", value);
						ErrorReporter.logEventWithDeviceInfo("appCatError", details, null);
						return;
					}
					String packageName = packageVersionExpiration.substring(0, pipeIndex);
					String versionCodeStr = packageVersionExpiration.substring(pipeIndex + 1);
					int versionCode;
					if (StringUtils.isBlank(versionCodeStr)) {
						versionCode = -1;
					} else {
						try {
							versionCode = Integer.parseInt(versionCodeStr);
						} catch (Exception e) {
							Map<String, String> details = Collections.singletonMap("value", value);
							ErrorReporter.logEventWithDeviceInfo("appCatError", details, null);
							return;
						}
					}
					if (StringUtils.isBlank(packageName)) {
						// A blank key with a blank version names nothing to expire, so it is
						// treated as malformed.
						if (versionCode < 0) {
							Map<String, String> details = Collections.singletonMap("value", value);
							ErrorReporter.logEventWithDeviceInfo("appCatError", details, null);
							return;
						}
						expiredVersionCodes.add(versionCode);
					} else {
						Set<Integer> expiredVersions = expiredSubjectVersions.get(packageName);
						if (expiredVersions == null) {
							expiredVersions = new HashSet<Integer>();
							expiredSubjectVersions.put(packageName, expiredVersions);
						}
						// With a blank version the set is left empty, which isExpired reads as all
						// versions expired.
						if (versionCode >= 0) {
							expiredVersions.add(versionCode);
						}
					}
				}
			} else if ("latestStableAppVersionCode".equals(attr)) {
				try {
					latestStableVersionCode = Integer.parseInt(parser.getAttributeValue(i));
				} catch (Exception e1) {
					continue;
				}
			} else if ("servers".equals(attr)) {
				// Items are trimmed and empty ones are dropped: "a, b ,,c" gives [a, b, c].
				for (String availableServer : parser.getAttributeValue(i).split(",")) {
					availableServer = availableServer.trim();
					if (!"".equals(availableServer)) {
						this.servers.add(availableServer);
					}
				}
			}
		}
		// With servers [a, b, c] and default c, the list becomes [c, a, b]. An unknown default
		// leaves the order unchanged and is reported.
		if (defaultServer != null) {
			// move the default server to the head of the list
			if (this.servers.remove(defaultServer)) {
				this.servers.add(0, defaultServer);
			} else {
				ErrorReporter.logErrorWithDetails("defaultServerUnrecognized", null, Collections.singletonMap(
						"defaultServer", defaultServer), null);
			}
		}
	}

	/**
	 * Reads id, uri and text. A missing or negative id, or missing text, logs an event and drops
	 * the tag, while a non-numeric id throws NumberFormatException out of the constructor. The uri
	 * may stay null, and a repeated id replaces the earlier announcement.
	 */
	private void parseAnnouncement(XmlPullParser parser) {
		int id = -1;
		Uri uri = null;
		String text = null;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attr = parser.getAttributeName(i);
			if ("id".equals(attr)) {
				id = Integer.parseInt(parser.getAttributeValue(i));
			} else if ("uri".equals(attr)) {
				uri = Uri.parse(parser.getAttributeValue(i));
			} else if ("text".equals(attr)) {
				text = parser.getAttributeValue(i);
			}
		}
		if (id < 0) {
			ErrorReporter.logEventNoContext("appCatMissingAnnouncementId", null);
			return;
		} else if (text == null) {
			ErrorReporter.logEventNoContext("appCatMissingAnnouncementText", null);
			return;
		}
		Announcement anno = new Announcement(id, uri, text);
		this.announcements.put(id, anno);
	}

	/**
	 * Builds an AppCatEntry from the adf attributes and files it under its language and then its
	 * uri. Only remotePath is required; the other fields keep -1 or null. A repeated uri replaces
	 * the earlier entry but keeps its original position, and a non-numeric versionCode or
	 * fullLength throws out of the constructor.
	 */
	private void parseEntry(XmlPullParser parser) {
		String path = null;
		int versionCode = -1;
		String name = null;
		long fullLength = -1;
		Uri uri = null;
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attr = parser.getAttributeName(i);
			if ("uri".equals(attr)) {
				uri = Uri.parse(parser.getAttributeValue(i));
			} else if ("versionCode".equals(attr)) {
				versionCode = Integer.parseInt(parser.getAttributeValue(i));
			} else if ("name".equals(attr)) {
				name = parser.getAttributeValue(i);
			} else if ("remotePath".equals(attr)) {
				path = parser.getAttributeValue(i);
			} else if ("fullLength".equals(attr)) {
				fullLength = Long.parseLong(parser.getAttributeValue(i));
			}
		}
		if (path == null) {
			ErrorReporter.logEventNoContext("appCatMissingRemotePath", null);
			return;
		}
		AppCatEntry entry = new AppCatEntry(this, uri, versionCode, name, path, fullLength);
		Map<Uri, AppCatEntry> appCatEntriesByXyz;
		synchronized (entriesBySubject) {
			appCatEntriesByXyz = entriesBySubject.get(entry.subject);
			if (appCatEntriesByXyz == null) {
				appCatEntriesByXyz = new LinkedHashMap<Uri, AppCatEntry>();
				entriesBySubject.put(entry.subject, appCatEntriesByXyz);
			}
		}
		appCatEntriesByXyz.put(uri, entry);
	}

	/**
	 * Returns null both when the language has no entries and when the uri isn't listed for it.
	 */
	public AppCatEntry getEntry(Language language, Uri uri) {
		Map<Uri, AppCatEntry> appCatEntriesByUri = entriesBySubject.get(language);
		if (appCatEntriesByUri == null) {
			Log.i(TAG, "AppCat does not know subjectCode: " + language);
			return null;
		}
		AppCatEntry entry = appCatEntriesByUri.get(uri);
		return entry;
	}

	/**
	 * Returns the first dictionary entry for the language in document order, or null.
	 */
	public AppCatEntry getDictEntry(Language language) {
		Map<Uri, AppCatEntry> appCatEntriesByXyz = entriesBySubject.get(language);
		if (appCatEntriesByXyz != null) {
			for (Map.Entry<Uri, AppCatEntry> entry : appCatEntriesByXyz.entrySet()) {
				AppCatEntry dictEntry = entry.getValue();
				if (dictEntry.isDictionary()) {
					return dictEntry;
				}
			}
		}
		return null;
	}

	/**
	 * SparseArray keeps ids sorted, so this returns the announcement after the one whose id equals
	 * versionCode, or the lowest-id one when no id matches. With ids 3, 5 and 8: versionCode 5
	 * gives index 1+1=2, which is id 8; versionCode 8 gives index 3, equal to the size, so null;
	 * versionCode 4 gives id 3.
	 */
	public Announcement getAnnouncement(int versionCode) {
		int index = this.announcements.indexOfKey(versionCode);
		if (index < 0) {
			index = 0;
		} else {
			index += 1;
		}
		if (index < this.announcements.size()) {
			return this.announcements.valueAt(index);
		}
		return null;
	}

	/**
	 * With no expiry rules it returns false without querying the context. Otherwise a match in the
	 * global set wins; then the signature hash's set decides: a missing set means not expired, an
	 * empty set means expired, and any other set is checked for the installed version code.
	 */
	public boolean isExpired(Context context) {
		if (this.expiredVersionCodes.isEmpty() && this.expiredSubjectVersions.isEmpty()) {
			return false;
		}
		int versionCode = AppUtils.getVersionCode(context);
		if (this.expiredVersionCodes.contains(versionCode)) {
			return true;
		}
		String packageHash = AppUtils.getSignatureHash(context);
		Set<Integer> versionCodes = this.expiredSubjectVersions.get(packageHash);
		if (versionCodes == null) {
			return false;
		}
		if (versionCodes.isEmpty()) {
			return true;
		}
		return versionCodes.contains(versionCode);
	}

	public boolean isUpdateAvailable(int versionCode) {
		// Strictly greater, so an equal code means no update.
		return this.latestStableVersionCode > versionCode;
	}

	public static final String buildUrl(String server, String packageName, String remotePath) {
		return "http://" + server + "/appcat/" + packageName + "/" + remotePath;
	}

}

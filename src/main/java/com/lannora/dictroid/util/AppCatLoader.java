/*
 * Holds the app catalog in a static field shared by every loader and fills it from several
 * sources. getAppCat returns the catalog at once when it is set. Otherwise the first startLoading
 * call launches one AppCatLoadThread to try the local, cache, remote and bundled sources, while
 * callers either wait up to five seconds on loadLock or load synchronously from the cache or the
 * bundled resource. setAppCat publishes a new instance and posts an AppCatNotifier to the Handler,
 * so listeners hear about it on that Handler's thread. A remote fetch moves its file into the
 * cache, which later loads use until the app version changes or a week passes.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParserException;

public class AppCatLoader {

	/**
	 * Static, so every loader and AppCatNotifier see the same catalog. loadFromSource compares
	 * against it to reuse a catalog already read from the requested source.
	 */
	public static AppCat appCat;

	private static final String TAG = AppCatLoader.class.getSimpleName();

	List<AppCatListener> listeners = new ArrayList<AppCatListener>();
	final Context context;
	private final Handler handler;
	private final int versionCode;
	private final String appCatFileName;
	/**
	 * Monitor that the background thread notifies when it finishes, which ends getAppCat's timed
	 * wait.
	 */
	final Object loadLock = new Object();
	/**
	 * Only startLoading touches this flag, and it only sets it to true, so each loader starts at
	 * most one background thread.
	 */
	private final AtomicBoolean loading = new AtomicBoolean(false);
	private final int appCatResId;

	public AppCatLoader(int appCatResId, Context context) {
		this.context = context;
		// Bound to the Looper of the thread that constructs the loader, which is where listener
		// callbacks run.
		this.handler = new Handler();
		this.versionCode = AppUtils.getVersionCode(context);
		// The same file name is used for the local file, the remote path and the cache file.
		appCatFileName = AppUtils.getMetaData(context, "com.lannora.appcatfilename");
		this.appCatResId = appCatResId;
	}

	public void addListener(AppCatListener listener) {
		synchronized (listeners) {
			this.listeners.add(listener);
		}
	}

	/** @param waitForLoad
	 *            If true and this call starts the background load, waits up to
	 *            five seconds for it to finish. Otherwise returns the current
	 *            app cat, loading it from cache or apk if none is set yet. */
	public AppCat getAppCat(boolean waitForLoad) {
		if (appCat != null) {
			return appCat;
		}
		// If waitForLoad is set and this call starts the background load,
		// wait a while for it
		if (waitForLoad && startLoading()) {
			synchronized (loadLock) {
				try {
					Log.i(TAG, "Waiting for appCat to load...");
					// A timeout or an interrupt just returns whatever is set by then, which may be
					// null.
					loadLock.wait(5000);
					Log.i(TAG, "...finished waiting for appCat to load: " + (appCat != null));
				} catch (InterruptedException e) {

				}
			}
			return appCat;
		}
		// A caller that isn't waiting, or that lost the race to start, still makes sure a
		// background load is running.
		if (!loading.get()) {
			startLoading();
		}
		if (appCat == null) {
			// Synchronized on this, the lock the background thread holds while storing its result,
			// so the two never set the catalog at the same moment, and the inner checks skip
			// loading once the other has set it.
			synchronized (this) {
				if (appCat == null) {
					// Only the quick offline sources are used here; the network is left to the
					// background thread.
					Pair2<AppCat, DataSource> p = loadFromSources(DataSource.CACHE, DataSource.APK);
					if (p != null) {
						if (appCat == null) {
							setAppCat(p.first, p.second);
						}
					}
				}
			}
		}
		return appCat;
	}

	/** return true if this call is the one to actually start loading, false if
	 * it was already started */
	private boolean startLoading() {
		// check if we're already loading
		synchronized (loading) {
			// The lock makes the check and the set a single step, so two concurrent callers can't
			// both get true.
			if (loading.get()) {
				return false;
			}
			loading.set(true);
		}
		AppCatLoadThread thread = new AppCatLoadThread(this, "AppCat");
		thread.start();
		return true;
	}

	/**
	 * Publishes a new catalog and notifies listeners; setting the current instance again notifies
	 * no one.
	 */
	void setAppCat(AppCat appCat, DataSource dataSource) {
		if (appCat == null) {
			throw new NullPointerException("appCat is null");
		}
		if (appCat != AppCatLoader.appCat) {
			AppCatLoader.appCat = appCat;
			notifyListeners(dataSource);
		}
	}

	/** returns null if no source yielded an app cat */
	Pair2<AppCat, DataSource> loadFromSources(DataSource... sourcesVarArgs) {
		final long start = System.currentTimeMillis();
		AppCat appCat = null;
		// Sources are tried in the given order, and the first non-null catalog is returned paired
		// with the source that produced it.
		for (DataSource source : sourcesVarArgs) {
			try {
				appCat = loadFromSource(source);
			} catch (Throwable t) {
				if (appCat != null) {
					return Pair2.of(appCat, source);
				} else {
					throw t;
				}
			}
			if (appCat == null) {
				continue;
			}
			return Pair2.of(appCat, source);
		}
		return null;
	}

	/**
	 * Reuses the current catalog when it came from the requested source. Otherwise it reads the
	 * external-storage file, the cache or the bundled resource, and for any other source the
	 * network, which yields null when offline.
	 */
	private AppCat loadFromSource(DataSource source) {
		AppCat appCat = null;
		if (this.appCat != null && source == this.appCat.source) {
			appCat = this.appCat;
		} else if (DataSource.LOCAL == source) {
			File file = new File(Environment.getExternalStorageDirectory(), appCatFileName);
			appCat = loadFromFile(file, this.versionCode, source, context);
		} else if (DataSource.CACHE == source) {
			appCat = loadFromCache(this.versionCode, appCatFileName, context);
		} else if (DataSource.APK == source) {
			appCat = loadFromApk(this.appCatResId, versionCode, context);
		} else {
			if (AppUtils.isNetworkConnected(context)) {
				// If no current appCat ie we will need to fetch from remote...
				LinkedList<String> serversToTry = null;
				if (this.appCat == null) {
					// ...then bootstrap from apk to get server list
					AppCat apkAppCat = loadFromApk(this.appCatResId, versionCode, context);
					if (apkAppCat != null) {
						serversToTry = apkAppCat.servers;
					}
				}
				// Otherwise the current catalog's servers are used, default first when one was
				// set.
				if (serversToTry == null) {
					// a copy: fetchRemote uses up the list it is given
					serversToTry = new LinkedList<String>(this.appCat.servers);
				}
				appCat = fetchRemote(serversToTry, versionCode, appCatFileName, context);
			}
		}
		return appCat;
	}

	/**
	 * Returns null when the file is missing. A file that fails to read or parse is deleted and
	 * reported, so a corrupt copy isn't retried on the next load.
	 */
	private static AppCat loadFromFile(File file, int versionCode, DataSource source, Context context) {
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				AppCat appCat = new AppCat(in, source);
				return appCat;
			} catch (Exception ex) {
				file.delete();
				Map<String, String> details = Collections.singletonMap("path", file.getPath());
				ErrorReporter.logErrorAndReport("appCatFromFileError", ex, details, context);
			}
		}
		return null;
	}

	/**
	 * Takes the head of remaining, downloads and parses that server's catalog, then moves the file
	 * into the cache. Any failure except an XML parse error recurses on the rest of the list: with
	 * [a, b], a timeout on a tries b, while a parse error from a ends the search with null. An
	 * empty list returns null.
	 */
	private static AppCat fetchRemote(LinkedList<String> remaining, int versionCode, String appCatFileName,
			Context context) {
		AppCat appCat = null;
		if (!remaining.isEmpty()) {
			String server = remaining.remove();
			String urlStr = AppCat.buildUrl(server, context.getPackageName(), appCatFileName);
			try {
				// Fetched outside the files dir, so that cacheFile moves it onto the cache file
				// rather than deleting it as its own target.
				File out = AppUtils.downloadToFile(new URL(urlStr), context.getCacheDir(), AppUtils
						.getExternalDictroidDir());
				InputStream in = new FileInputStream(out);
				// This constructor marks the catalog REMOTE and moves the answering server to the
				// front of its server list.
				appCat = new AppCat(in, server);
				Log.i(TAG, "Successfully fetched appcat: " + server);
				try {
					cacheFile(out, context);
				} catch (Exception e) {
					ErrorReporter.logError("appCatStoreInCacheError", e, context);
				}
			} catch (Exception e) {
				String errorName = "appCatError:" + server;
				Map<String, String> details = Collections.singletonMap("url", urlStr);
				// Network errors are only logged; I/O, parse and number errors are logged with
				// details; anything else is also reported.
				if (AppUtils.isNetworkException(e)) {
					Log.e(TAG, errorName + ": " + details + ": " + e.getMessage());
				} else if (e instanceof IOException || e instanceof XmlPullParserException
						|| e instanceof NumberFormatException) {
					ErrorReporter.logErrorWithDetails(errorName, e, details, context);
				} else {
					ErrorReporter.logErrorAndReport(errorName, e, details, context);
				}
				if (!(e instanceof XmlPullParserException)) {
					appCat = fetchRemote(remaining, versionCode, appCatFileName, context);
				}
			}
		}
		return appCat;
	}

	/**
	 * The cache file lives in the app files dir under the catalog file name. The directory is
	 * created if missing, and a failure is reported, not thrown.
	 */
	private static File getCacheFile(String appCatFileName, Context context) {
		File cacheDir = AppUtils.getAppFilesDir(context);
		if (!cacheDir.exists()) {
			try {
				cacheDir.mkdirs();
			} catch (Exception createDirError) {
				Map<String, String> details = Collections.singletonMap("dir", String.valueOf(cacheDir));
				ErrorReporter.logErrorWithDetails("createFilesDirError", createDirError, details, context);
			}
		}
		File cacheFile = new File(cacheDir, appCatFileName);
		return cacheFile;
	}

	/**
	 * Renames the download onto the cache file and records the app version code, which
	 * loadFromCache compares in order to drop catalogs cached by an older build.
	 */
	private static void cacheFile(File srcFile, Context context) {
		Log.i(TAG, "Caching appcat for offline use...");
		File dstFile = getCacheFile(srcFile.getName(), context);
		// Deleted first so that the rename doesn't depend on overwriting an existing file; moved
		// is only logged.
		dstFile.delete();
		boolean moved = srcFile.renameTo(dstFile);
		SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
		sharedPref.putInt("appCatCacheAppVersionCode", AppUtils.getVersionCode(context));
		sharedPref.commit();
		Log.i(TAG, "...appcat caching success: " + moved);
	}

	/**
	 * Parses the catalog bundled as an XML resource; a parse failure is reported and gives null.
	 */
	private static AppCat loadFromApk(int appCatResId, int versionCode, Context context) {
		XmlResourceParser xml = context.getResources().getXml(appCatResId);
		try {
			return new AppCat(xml, DataSource.APK);
		} catch (Exception e) {
			ErrorReporter.logErrorWithDetails("appCatAPKParseError", e, null, context);
			return null;
		}
	}

	/**
	 * Serves the cache only when it was written by this app version and is at most a week old.
	 * Otherwise the file is deleted and null is returned, leaving a remote fetch to refresh it.
	 * 604800000 ms is 7 × 24 × 3600 × 1000, so a file modified eight days ago is dropped.
	 */
	private static AppCat loadFromCache(int versionCode, String appCatFileName, Context context) {
		AppCat appCat = null;
		File cacheFile = getCacheFile(appCatFileName, context);
		if (cacheFile.exists()) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// -1 when no catalog has been cached yet, which forces the deletion branch.
			int cachedVersionCode = preferences.getInt("appCatCacheAppVersionCode", -1);
			if (versionCode != cachedVersionCode) {
				Log.i(TAG, "App has just been updated so attempting to refresh appcat");
				try {
					cacheFile.delete();
				} catch (Exception deleteError) {
					ErrorReporter.logErrorWithDetails("appCatCacheDeleteError", deleteError, null, context);
				}
			} else if ((System.currentTimeMillis() - cacheFile.lastModified()) > 604800000L) {
				// cached for more than a week
				Log.i(TAG, "Cached appcat is out of date - so attempting to trigger refresh");
				try {
					cacheFile.delete();
				} catch (Exception deleteError) {
					ErrorReporter.logErrorWithDetails("appCatCacheDeleteError", deleteError, null, context);
				}
			} else {
				appCat = loadFromFile(cacheFile, versionCode, DataSource.CACHE, context);
			}

		}
		return appCat;
	}

	/**
	 * Skips posting when there are no listeners. The notifier reads the static catalog when it
	 * runs, so it may deliver a newer catalog than the one that triggered the post.
	 */
	private void notifyListeners(DataSource dataSource) {
		synchronized (listeners) {
			if (listeners.isEmpty()) {
				return;
			}
		}
		handler.post(new AppCatNotifier(this, dataSource));
	}

}

package com.lannora.dictroid.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.lannora.dictroid.plugin.zhs.ZhsDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Static helpers shared by the whole app: build and package facts, network state, the dictroid
 * folders on external storage, file and collection helpers.
 * <p>
 * Storage: one dictroid root on external storage holds a folder per subject code (zh, en) with
 * that subject's dicts, lists, fonts and user data, and a prefs folder with preference backups.
 */
public final class AppUtils {

	/**
	 * Log tag of the helpers that have none of their own.
	 */
	public static final String tag = "Dictroid";

	private static final String PRO_PACKAGE = "com.lannora.hanping.app.pro";

	/**
	 * Country codes of the regions that write traditional characters.
	 */
	private static final Collection<String> TRADITIONAL_REGIONS = Arrays.asList("tw", "hk", "mo");

	private static final LinkedHashSet EMPTY_SET = new ReadOnlyLinkedHashSet(Collections.emptySet());

	private AppUtils() {
	}

	// ---- platform and build

	public static int getSdkLevel() {
		return SdkVersion.getSdkInt();
	}

	public static boolean equalsSafe(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Only the pro package is a pro build; the classic and lite packages are not.
	 */
	public static boolean isProBuild(Context context) {
		return PRO_PACKAGE.equals(context.getPackageName());
	}

	/**
	 * Dev builds carry a version name ending in "dev".
	 */
	public static boolean isDevBuild(Context context) {
		String versionName = getOwnPackageInfo(context).versionName;
		return versionName != null && versionName.endsWith("dev");
	}

	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * There is no licence server to confirm a licence, so none is ever valid and the check stays
	 * in force.
	 */
	public static boolean isLicenseValid(Context context) {
		return false;
	}

	/**
	 * The time this build was first installed, or fallback when the package manager cannot tell.
	 */
	public static long getReleaseDate(long fallback, Context context) {
		long installTime = InstallTimeReader.getFirstInstallTime(context);
		return installTime < 0 ? fallback : installTime;
	}

	public static int getVersionCode(Context context) {
		return getOwnPackageInfo(context).versionCode;
	}

	/**
	 * The package info of this app; never null.
	 */
	public static PackageInfo getOwnPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Own package not found: " + context.getPackageName(), e);
		}
	}

	public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
		try {
			return packageManager.getPackageInfo(packageName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The SHA-1 hex of the device's ANDROID_ID (as sha1Hex gives it), or null when there is none.
	 */
	public static String getDeviceId(Context context) {
		return sha1Hex(Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID));
	}

	/**
	 * The SHA-1 digest of the text's UTF-8 bytes in upper-case hex; null gives null.
	 */
	public static String sha1Hex(String text) {
		return text == null ? null : StringUtils.toHex(sha1(StringUtils.getUtf8Bytes(text)));
	}

	/**
	 * The SHA-1 hex of the certificate this app is signed with, or null when it has none.
	 */
	public static String getSignatureHash(Context context) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) {
				return null;
			}
			return StringUtils.toHex(sha1(signatures[0].toByteArray()));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static byte[] sha1(byte[] bytes) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A manifest meta-data value of the application as text, or null when it is absent.
	 */
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(key);
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static Context getSafeApplicationContext(Context context) {
		Context appContext = context.getApplicationContext();
		return appContext == null ? context : appContext;
	}

	/**
	 * True when the app is installed on the SD card, where its widgets and background work are
	 * not available while the card is away, so moving it to internal storage should be offered.
	 */
	public static boolean shouldUseAppStorage(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	/**
	 * The system screen with a package's details, or null below API level 9, which has none.
	 */
	public static Intent getAppDetailsIntent(String packageName) {
		if (getSdkLevel() < 9) {
			return null;
		}
		return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + packageName));
	}

	/**
	 * Lets a developer attach to a background service from its start: only debuggable dev builds
	 * wait, so a release build never blocks here.
	 */
	public static void waitForDebuggerIfDebuggable(Context context) {
		if (isDebuggable(context) && isDevBuild(context) && !Debug.isDebuggerConnected()) {
			Log.i(tag, "Waiting for debugger: " + context);
			Debug.waitForDebugger();
		}
	}

	public static boolean hasMarket(PackageManager packageManager) {
		return MarketManager.hasMarketApp(packageManager, false);
	}

	// ---- network and region

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True for the failures that come from an absent or broken connection rather than from the
	 * app or the server's content, looking through wrapping exceptions.
	 */
	public static boolean isNetworkException(Exception exception) {
		for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t instanceof UnknownHostException || t instanceof SocketException
					|| t instanceof InterruptedIOException || t instanceof SSLException) {
				return true;
			}
		}
		return false;
	}

	public static String getSimCountry(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null ? null : manager.getSimCountryIso();
	}

	public static String getNetworkCountry(Context context) {
		return ErrorReporter.getNetworkCountry(context);
	}

	/**
	 * Taiwan, Hong Kong and Macau, by the SIM's country or else the device locale.
	 */
	public static boolean isTraditionalChinaRegion(Context context) {
		String country = getSimCountry(context);
		if (StringUtils.isBlank(country)) {
			country = Locale.getDefault().getCountry();
		}
		return country != null && TRADITIONAL_REGIONS.contains(country.toLowerCase(Locale.US));
	}

	// ---- storage

	/**
	 * The dictroid root on external storage.
	 */
	public static File getExternalDictroidDir() {
		return new File(Environment.getExternalStorageDirectory(), "dictroid");
	}

	/**
	 * The subject folders in the dictroid root; never null.
	 */
	public static File[] listExternalDictroidEntries() {
		File[] dirs = getExternalDictroidDir().listFiles(new SubjectDirFilter());
		return dirs == null ? new File[0] : dirs;
	}

	public static File getSubjectDir(Language language) {
		return new File(getExternalDictroidDir(), language.getCode());
	}

	/**
	 * The subject's own data, such as audio packs, lies in its folder.
	 */
	public static File getDataDir(Language language) {
		return getSubjectDir(language);
	}

	public static File getDictsDir(Language language) {
		return new File(getSubjectDir(language), "dicts");
	}

	/**
	 * The subject's word lists, created if missing, as list downloads move files into it.
	 */
	public static File getListsDir(Language language) {
		return ensureDir(new File(getSubjectDir(language), "lists"));
	}

	public static File getFontsDir(Language language) {
		return new File(getSubjectDir(language), "fonts");
	}

	/**
	 * The subject's user data (the starred database), created if missing, as SQLite creates no
	 * folders.
	 */
	public static File getUserDir(Language language) {
		return ensureDir(new File(getSubjectDir(language), "user"));
	}

	private static File ensureDir(File dir) {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.w(tag, "Unable to create: " + dir);
		}
		return dir;
	}

	/**
	 * An installed dictionary: name.dsd in the subject's dicts folder.
	 */
	public static File getDictFile(Language language, String name) {
		return new File(getDictsDir(language), name + ".dsd");
	}

	public static File getAppFilesDir(Context context) {
		return context.getFilesDir();
	}

	/**
	 * The backup of a package's preferences, as EmberPreferences writes and restoreFromFile reads
	 * it.
	 */
	public static File getNamedPreferencesFile(String packageName) {
		return new File(new File(getExternalDictroidDir(), "prefs"), packageName + ".xml");
	}

	/**
	 * The legacy preferences file of this package that older versions kept in the dictroid root.
	 */
	public static File getPackagePrefsFile(Context context) {
		return new File(getExternalDictroidDir(), context.getPackageName() + ".xml");
	}

	/**
	 * Whether external storage has room for that many bytes.
	 */
	public static boolean hasEnoughSpaceFor(long bytes) {
		return hasEnoughSpace(0, bytes / 1024 + (bytes % 1024 == 0 ? 0 : 1));
	}

	/**
	 * Whether external storage has room for that many files holding kilobytes in all; each file
	 * may leave up to one block part-filled.
	 */
	public static boolean hasEnoughSpace(int files, long kilobytes) {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long blockSize = stat.getBlockSize();
			long neededBlocks = (kilobytes * 1024 + blockSize - 1) / blockSize + files;
			return (long) stat.getAvailableBlocks() >= neededBlocks;
		} catch (IllegalArgumentException e) {
			// storage not mounted
			return false;
		}
	}

	// ---- files

	/**
	 * The files in a folder; an empty array when it cannot be listed.
	 */
	public static File[] listFiles(File dir) {
		File[] files = dir.listFiles();
		return files == null ? new File[0] : files;
	}

	/**
	 * The accepted files in a folder, or null when it cannot be listed.
	 */
	public static File[] listFiles(File dir, FileFilter filter) {
		return dir.listFiles(filter);
	}

	/**
	 * The accepted files in a folder; an empty array when it cannot be listed.
	 */
	public static File[] listFilesSafe(File dir, FileFilter filter) {
		File[] files = dir.listFiles(filter);
		return files == null ? new File[0] : files;
	}

	/**
	 * The text after the last '.' of the file name, as written ("mp3"), or "" when there is none.
	 */
	public static String getFileExtension(File file) {
		return getExtension(file.getName());
	}

	public static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	/**
	 * The file name without its extension: "hsk1.wls" gives "hsk1".
	 */
	public static String getFileBaseName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * Deletes a file, or a folder with its contents down to depth levels of subfolders (0: the
	 * folder only if empty). What cannot be deleted is left.
	 */
	public static void deleteRecursively(File file, int depth) {
		if (depth > 0 && file.isDirectory()) {
			for (File child : listFiles(file)) {
				deleteRecursively(child, depth - 1);
			}
		}
		if (file.exists() && !file.delete()) {
			Log.w(tag, "Unable to delete: " + file);
		}
	}

	/**
	 * Moves a file aside to name.bak, replacing an older backup, so that a fresh file can take its
	 * place. A missing file needs nothing.
	 * 
	 * @param mustMove
	 *            whether failing to move it throws; otherwise the failure is only logged
	 */
	public static void rotateBackup(File file, boolean mustMove) throws IOException {
		if (!file.exists()) {
			return;
		}
		File backup = new File(file.getPath() + ".bak");
		backup.delete();
		if (!file.renameTo(backup)) {
			if (mustMove) {
				throw new IOException("Unable to move " + file + " to " + backup);
			}
			Log.w(tag, "Unable to move " + file + " to " + backup);
		}
	}

	/**
	 * Forces the stream's data to the device; a failure is only logged.
	 */
	public static void syncQuietly(FileOutputStream out) {
		try {
			out.getFD().sync();
		} catch (IOException e) {
			Log.w(tag, "Unable to sync", e);
		}
	}

	/**
	 * Fetches a URL into a file named after the URL's last path segment, in dir or, when dir
	 * cannot be written, in altDir. An existing file of that name is replaced.
	 */
	public static File downloadToFile(URL url, File dir, File altDir) throws IOException {
		String path = url.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (StringUtils.isBlank(name)) {
			throw new IOException("No file name in URL: " + url);
		}
		File targetDir = (dir.isDirectory() || dir.mkdirs()) && dir.canWrite() ? dir : altDir;
		targetDir.mkdirs();
		File file = new File(targetDir, name);
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		InputStream in = connection.getInputStream();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		} finally {
			in.close();
		}
		return file;
	}

	public static Typeface loadTypeface(File fontFile) {
		return FontLoader.loadTypeface(fontFile);
	}

	public static Bitmap decodeBitmap(byte[] bytes) {
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static byte[] bitmapToPng(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Checks that a freshly opened dictionary database can serve queries before its container
	 * publishes it; one whose connection is not open throws IllegalStateException.
	 */
	public static void registerResource(ZhsDatabase database) {
		SQLiteDatabase db = database.getDatabase();
		if (db == null || !db.isOpen()) {
			throw new IllegalStateException("Dictionary database not open: " + database.getName());
		}
	}

	// ---- collections

	/**
	 * A read-only set of the items in that order.
	 */
	public static <T> LinkedHashSet<T> newSetOf(T... items) {
		return new ReadOnlyLinkedHashSet(Arrays.asList(items));
	}

	/**
	 * The shared read-only empty set.
	 */
	public static <T> LinkedHashSet<T> getEmptySet() {
		return EMPTY_SET;
	}

	/**
	 * A read-only empty list.
	 */
	public static <T> LinkedList<T> newEmptyList() {
		return new ReadOnlyLinkedList(Collections.emptyList());
	}

	/**
	 * A map keeping the maxEntries most recently used entries.
	 */
	public static <K, V> LinkedHashMap<K, V> newLruMap(int maxEntries) {
		return new LruCache(16, 0.75f, true, maxEntries);
	}

	/**
	 * The items as text joined with commas, to be read back with split(",").
	 */
	public static String joinWithCommas(Collection<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = items.iterator(); it.hasNext();) {
			sb.append(String.valueOf(it.next()));
			if (it.hasNext()) {
				sb.append(',');
			}
		}
		return sb.toString();
	}

	/**
	 * A copy of the set with first put in front of the others.
	 */
	public static LinkedHashSet orderStartingWith(LinkedHashSet set,
			com.lannora.dictroid.audio.Language first) {
		LinkedHashSet result = new LinkedHashSet();
		result.add(first);
		result.addAll(set);
		return result;
	}

	// ---- threads, errors and UI

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * The innermost cause of a throwable (itself when it has none).
	 */
	public static Throwable getRootCause(Throwable throwable) {
		Throwable cause = throwable;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		return cause;
	}

	/**
	 * The text on the clipboard, or null when it holds none.
	 */
	public static String getClipboardText(Context context) {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence text = clipboard == null ? null : clipboard.getText();
		return text == null ? null : text.toString();
	}

	/**
	 * Hides the toast if it is showing; cancelling one that is not shown does nothing.
	 */
	public static void cancelToastIfShown(Toast toast) {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * A string resource's HTML as styled text; its images come from assets or drawables, scaled
	 * down to at most width pixels.
	 */
	public static CharSequence fromHtmlResource(int resId, int width, Context context) {
		return Html.fromHtml(context.getString(resId),
				new AssetImageGetter(context.getApplicationContext(), width), null);
	}
}

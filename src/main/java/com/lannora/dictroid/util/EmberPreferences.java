package com.lannora.dictroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lannora.dictroid.crypto.KeyedCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's preferences: the application's default SharedPreferences (the ones the settings
 * screen writes), edited through TrackingEditor. A committed change to a key other than the "#"
 * keys and "_putm" marks the preferences for backup, which CommitTask writes to external storage
 * once an activity is no longer active; restoreFromFile reads such a backup back. A purchase
 * record is stored encoded by the KeyedCodec that PrefsLoaderThread builds in the background;
 * writes made before it is ready wait in pendingWrites.
 */
public class EmberPreferences implements SharedPreferences {

	/**
	 * Key of the purchase codec; the package name and device id complete it.
	 */
	static String key = "EmberPreferences";

	private static final String TAG = EmberPreferences.class.getSimpleName();

	/**
	 * The encoded in-app purchase record.
	 */
	private static final String IAB_KEY = "iab";

	/**
	 * The version code of the last run; as a "#" key it is neither backed up nor a change.
	 */
	private static final String VERSION_CODE_KEY = "#versionCode";

	/**
	 * When this version was installed or updated.
	 */
	private static final String UPDATE_TIME_KEY = "_putm";

	private static final long WRITER_WAIT_MILLIS = 5000L;

	private static EmberPreferences instance;

	public static synchronized EmberPreferences getInstance(Context context) {
		Context appContext = AppUtils.getSafeApplicationContext(context);
		if (instance == null || instance.context != appContext) {
			instance = new EmberPreferences(appContext);
		}
		return instance;
	}

	private EmberPreferences(Context context) {
		this.context = context;
		this.delegate = PreferenceManager.getDefaultSharedPreferences(context);
		this.editor = new TrackingEditor(this);
		this.installState = updateInstallState();
		this.writerState.set(1);
		new PrefsLoaderThread(this, "PrefsLoader").start();
	}

	/**
	 * Compares the stored version code with this build's and records this build's, with the time
	 * of its install or update.
	 */
	private UpdateState updateInstallState() {
		int versionCode = AppUtils.getVersionCode(this.context);
		int storedVersionCode = this.delegate.getInt(VERSION_CODE_KEY, -1);
		if (storedVersionCode == versionCode) {
			return UpdateState.DEFAULT;
		}
		UpdateState state;
		long updateTime;
		if (storedVersionCode < 0) {
			state = UpdateState.JUST_INSTALLED;
			updateTime = AppUtils.getReleaseDate(System.currentTimeMillis(), this.context);
		} else {
			state = UpdateState.JUST_UPDATED;
			updateTime = System.currentTimeMillis();
		}
		edit().putInt(VERSION_CODE_KEY, versionCode).putLong(UPDATE_TIME_KEY, updateTime)
				.commit();
		return state;
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * Whether this run follows a fresh install, an update, or neither; the same for the whole
	 * run.
	 */
	public UpdateState getInstallState() {
		return this.installState;
	}

	/**
	 * When this version was installed or updated, in milliseconds since the epoch.
	 */
	public long getLastUpdateTime() {
		return this.delegate.getLong(UPDATE_TIME_KEY,
				AppUtils.getReleaseDate(System.currentTimeMillis(), this.context));
	}

	/**
	 * Records an in-app purchase, encoded; before the codec is ready the value waits in
	 * pendingWrites, which PrefsLoaderThread writes out.
	 */
	public void storeIab(String value) {
		synchronized (this.writerState) {
			if (this.writerState.get() != 2) {
				synchronized (this.pendingWrites) {
					this.pendingWrites.put(IAB_KEY, value);
				}
			} else if (this.encoder == null) {
				Log.w(TAG, "No codec: purchase not recorded");
			} else {
				this.editor.putString(IAB_KEY, this.encoder.encode(value));
				this.editor.commit();
			}
		}
	}

	public boolean hasIabPurchase() {
		synchronized (this.writerState) {
			synchronized (this.pendingWrites) {
				if (this.pendingWrites.containsKey(IAB_KEY)) {
					return true;
				}
			}
		}
		return this.delegate.contains(IAB_KEY);
	}

	/**
	 * Whether purchases cannot be recorded on this device because no codec could be built for it.
	 * Waits a while for PrefsLoaderThread to finish first.
	 */
	public boolean isLicensesLocked() {
		synchronized (this.writerState) {
			long deadline = System.currentTimeMillis() + WRITER_WAIT_MILLIS;
			long left;
			while (this.writerState.get() != 2
					&& (left = deadline - System.currentTimeMillis()) > 0) {
				try {
					this.writerState.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			return this.encoder == null;
		}
	}

	/**
	 * Told when an activity becomes active or inactive. Going inactive backs the preferences up
	 * if a tracked change was committed since the last backup, or if there is no backup yet.
	 */
	public void setActive(boolean active) {
		if (!active) {
			new CommitTask(this, !getBackupFile().exists()).execute();
		}
	}

	private File getBackupFile() {
		return AppUtils.getNamedPreferencesFile(this.context.getPackageName());
	}

	/**
	 * Writes all values but the "#" keys, as text, to the backup file. Called by CommitTask while
	 * it holds backupLock.
	 */
	void backupPrefsFile() {
		File file = getBackupFile();
		try {
			Properties props = new Properties();
			for (Map.Entry<String, ?> entry : this.delegate.getAll().entrySet()) {
				if (!entry.getKey().startsWith("#") && entry.getValue() != null) {
					props.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
			file.getParentFile().mkdirs();
			OutputStream out = new SyncFileOutputStream(file);
			try {
				props.storeToXML(out, null, "UTF-8");
			} finally {
				out.close();
			}
			this.backupPending = false;
			Log.i(TAG, "Backed up prefs: " + file);
		} catch (Exception e) {
			ErrorReporter.logErrorWithDetails("prefsBackupError", e,
					Collections.singletonMap("file", String.valueOf(file)), this.context);
		}
	}

	/**
	 * Puts every value of a backup file, as text, into the editor and commits it.
	 */
	public static void restoreFromFile(File file, SharedPreferences.Editor editor)
			throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.loadFromXML(in);
		} finally {
			in.close();
		}
		for (String name : props.stringPropertyNames()) {
			editor.putString(name, props.getProperty(name));
		}
		editor.commit();
	}

	@Override
	public SharedPreferences.Editor edit() {
		return new TrackingEditor(this);
	}

	@Override
	public Map<String, ?> getAll() {
		return this.delegate.getAll();
	}

	@Override
	public String getString(String name, String defValue) {
		return this.delegate.getString(name, defValue);
	}

	@Override
	public Set<String> getStringSet(String name, Set<String> defValues) {
		return this.delegate.getStringSet(name, defValues);
	}

	@Override
	public int getInt(String name, int defValue) {
		return this.delegate.getInt(name, defValue);
	}

	@Override
	public long getLong(String name, long defValue) {
		return this.delegate.getLong(name, defValue);
	}

	@Override
	public float getFloat(String name, float defValue) {
		return this.delegate.getFloat(name, defValue);
	}

	@Override
	public boolean getBoolean(String name, boolean defValue) {
		return this.delegate.getBoolean(name, defValue);
	}

	@Override
	public boolean contains(String name) {
		return this.delegate.contains(name);
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		this.delegate.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(
			SharedPreferences.OnSharedPreferenceChangeListener listener) {
		this.delegate.unregisterOnSharedPreferenceChangeListener(listener);
	}

	final Context context;

	final SharedPreferences delegate;

	/**
	 * Built by PrefsLoaderThread; null until then, or if it could not be built.
	 */
	volatile KeyedCodec encoder;

	/**
	 * 0 before PrefsLoaderThread starts, 1 while it builds the codec, 2 once done; waiters are
	 * notified on this object.
	 */
	final AtomicInteger writerState = new AtomicInteger(0);

	/**
	 * Plain values waiting for the codec, by key.
	 */
	final Map<String, String> pendingWrites = new LinkedHashMap<String, String>();

	/**
	 * The editor encoded values are written with.
	 */
	final SharedPreferences.Editor editor;

	final Object backupLock = new Object();

	/**
	 * Set when a commit carried a tracked change, cleared by a backup.
	 */
	boolean backupPending;

	/**
	 * Set by TrackingEditor when an edit since the last commit changed a tracked key.
	 */
	boolean initialized;

	private final UpdateState installState;
}

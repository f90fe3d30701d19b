/*
 * Wraps the delegate's editor and raises the shared prefs.initialized flag whenever a key not
 * starting with "#" is removed or set; for longs, "_putm" is excluded too. On commit or apply,
 * under backupLock, that flag is copied into backupPending and then reset. CommitTask checks
 * backupPending to decide whether to back up.
 */
package com.lannora.dictroid.util;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * An editor wrapper that records whether keys not starting with "#" were
 * changed, so that a backup can be made after committing.
 */
class TrackingEditor implements SharedPreferences.Editor {
	
	TrackingEditor(EmberPreferences prefs) {
		this.prefs = prefs;
		this.editor = this.prefs.delegate.edit();
	}
	
	@Override
	public SharedPreferences.Editor remove(String key) {
		this.editor.remove(key);
		// initialized lives on prefs, not on this editor, so changes through any editor of the
		// same prefs accumulate until the next commit or apply. For example, remove("#a") leaves
		// it unchanged, while remove("font") sets it.
		this.prefs.initialized = this.prefs.initialized ||
				!key.startsWith("#");
		return this;
	}

	/**
	 * String sets are not supported.
	 */
	@Override
	public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
		throw new UnsupportedOperationException(
			"putStringSet() not supported for legacy reasons");
	}

	@Override
	public SharedPreferences.Editor putString(String key, String value) {
		this.editor.putString(key, value);
		this.prefs.initialized = this.prefs.initialized ||
				!key.startsWith("#");
		return this;
	}

	@Override
	public SharedPreferences.Editor putLong(String key, long value) {
		this.editor.putLong(key, value);
		this.prefs.initialized = this.prefs.initialized ||
				!("_putm".equals(key) || key.startsWith("#"));
		return this;
	}

	@Override
	public SharedPreferences.Editor putInt(String key, int value) {
		this.editor.putInt(key, value);
		this.prefs.initialized = this.prefs.initialized ||
				!key.startsWith("#");
		return this;
	}

	@Override
	public SharedPreferences.Editor putFloat(String key, float value) {
		this.editor.putFloat(key, value);
		this.prefs.initialized = this.prefs.initialized ||
				!key.startsWith("#");
		return this;
	}

	@Override
	public SharedPreferences.Editor putBoolean(String key, boolean value) {
		this.editor.putBoolean(key, value);
		this.prefs.initialized = this.prefs.initialized ||
				!key.startsWith("#");
		return this;
	}

	@Override
	public SharedPreferences.Editor clear() {
		this.editor.clear();
		// Clearing removes every key, so it always counts as a tracked change.
		this.prefs.initialized = true;
		return this;
	}

	@Override
	public boolean commit() {
		// Holding backupLock keeps CommitTask from reading backupPending between this commit and
		// the flag update.
		synchronized (this.prefs.backupLock) {
			boolean ret = this.editor.commit();
			this.prefs.backupPending = this.prefs.initialized;
			this.prefs.initialized = false;
			return ret;
		}
	}

	@Override
	public void apply() {
		synchronized (this.prefs.backupLock) {
			// apply() exists only from API level 9, so older devices commit synchronously instead.
			if (AppUtils.getSdkLevel() > 8) {
				EditorApplier.applyEditor(editor);
			} else {
				editor.commit();	
			}
			this.prefs.backupPending = this.prefs.initialized;
			this.prefs.initialized = false;
		}
	}
	
	final EmberPreferences prefs;
	
	private final SharedPreferences.Editor editor;
}

/*
 * Runs a preferences backup on an AsyncTask thread. The prefs file is copied only when a backup is
 * marked pending or the task was created with force set.
 */
package com.lannora.dictroid.util;

import android.os.AsyncTask;

class CommitTask extends AsyncTask<Void, Void, Void> {
	
	CommitTask(EmberPreferences prefs, boolean force) {
		super();
		this.prefs = prefs;
		this.force = force;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return commitInBackground(params);
	}
	
	protected Void commitInBackground(Void... params) {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		
		// TrackingEditor holds this same lock while committing, so a backup never interleaves with
		// a commit.
		synchronized (prefs.backupLock) {
			if (prefs.backupPending || this.force) {
				prefs.backupPrefsFile();
			}
		}
		
		return null;
	}
	
	final EmberPreferences prefs;

	private final boolean force;
}

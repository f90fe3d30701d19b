package com.lannora.dictroid.ui;

import com.lannora.dictroid.util.Readiness;

/**
 * Exposes the installer's cancelled flag as a Readiness, so the validator sees true once
 * abortConfigure has run.
 */
class CancelCheck implements Readiness {

	final DownloadInstaller owner;

	CancelCheck(final DownloadInstaller installer) {
		this.owner = installer;
	}

	@Override
	public boolean isReady() {
		return this.owner.cancelled;
	}
}

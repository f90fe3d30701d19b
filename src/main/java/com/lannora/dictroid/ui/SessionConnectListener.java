package com.lannora.dictroid.ui;

import android.content.Intent;

import com.lannora.dictroid.framework.AppController;
import com.lannora.dictroid.framework.AppSessionService;
import com.lannora.dictroid.framework.ReadyCallback;
import com.lannora.dictroid.framework.SessionInitCallback;
import com.lannora.dictroid.framework.StatusListener;

class SessionConnectListener implements SessionInitCallback {

	final StatusListener[]	sessionHolder;

	private final SearchActivity			activity;

	SessionConnectListener(final SearchActivity act) {
		activity = act;
		sessionHolder = new StatusListener[1];
	}

	@Override
	public void onSessionReady(final AppSessionService sess, final ReadyCallback readyCallback) {
		final AppController appController = sess.getAppConfig();
		// If the lowest flag bit (failed license check) is set and the market can show the pro app,
		// the market opens and this activity finishes without building a SearchController.
		if ((appController.prefsManager.getFlags() & 1) != 0) {
			final Intent search = appController.licenseManager.getMarketIntentForPackage("com.lannora.hanping.app.pro", true);
			if (search != null) {
				activity.startActivity(search);
				activity.finish();
				return;
			}
		}
		// The controller is kept in a one-element array so that SessionReadyCallback can later
		// unregister the same instance.
		this.sessionHolder[0] = new SearchController(activity, sess, new SessionReadyCallback(this, sess, readyCallback));
		sess.addStatusListener(this.sessionHolder[0]);
	}

}

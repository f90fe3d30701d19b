/*
 * Tracks licensing problems as bit flags: a due license check with an invalid license, an expired
 * free period reported through an AppCat, and a not-licensed result. setFlag updates the bits.
 * When they go from 0 to nonzero, it posts a FlagNotifier so registered StateListeners receive
 * them. The license manager's asynchronous check reports back through OwnerLicenseCallback.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.os.Handler;

import com.lannora.licensing.LicenseManager;

import java.util.ArrayList;
import java.util.List;

public class LicenseState implements AppCatListener {
	/**
	 * The Handler field binds to the constructing thread's looper, so this must run on a thread
	 * with one. Field initializers run before this body, so handler and listeners exist when
	 * setFlag is called.
	 */
	public LicenseState(
			EmberPreferences prefs,
			MarketManager marketManager,
			Context context) {
		this.prefs = prefs;
		this.licenseManager =
				marketManager.getLicenseManager(
						prefs);
		this.context = context;
		boolean licenseCheckDue = isCheckDue(false);
		setFlag(
				LICENSE_CHECK_FAILED_FLAG,
				licenseCheckDue);
		setFlag(
				NOT_LICENSED_FLAG,
				this.licenseManager.isUnlicensed());
		this.licenseManager.checkLicense(
				new OwnerLicenseCallback(this));
	}
	
	boolean setFlag(int flag, boolean enabled) {
		boolean changed;
		int oldFlags = this.flags;
		if (enabled) {
			this.flags |= flag;
		} else {
			this.flags &= ~flag;
		}
		changed = oldFlags != this.flags;
		if (changed) {
			// Only a change away from 0 posts a notifier. Later changes while bits stay set reach
			// listeners only if that notifier has not run yet.
			if (oldFlags == 0) {
				this.handler.post(new FlagNotifier(this));
			}
		}
		return changed;
	}
	
	public int getFlags() {
		return this.flags;
	}
	
	private boolean isCheckDue(boolean necessary) {
		boolean result;
		
		if (AppUtils.isDevBuild(this.context) ||
				!AppUtils.isProBuild(this.context)) {
			result = false;
		} else {
			long unixTime = System.currentTimeMillis();
			long releaseDate = AppUtils.getReleaseDate(
					System.currentTimeMillis(),
					this.context);
			// A future release date is mirrored into the past. For example, a date 3 days ahead
			// becomes now minus 3 days.
			if (unixTime < releaseDate) {
				releaseDate = 2 * unixTime - releaseDate;
			}
			long delta = unixTime - releaseDate;
			// check is not due if we are less than two weeks past release
			if (delta < 1209600000L) {
				result = false;
			} else {
				// If necessary is set, or the last update time is more than a week away in either
				// direction, the reference is -1 and any current time passes it. Otherwise the
				// reference is two weeks after release.
				long backoffReferenceTime = necessary ||
						(Math.abs(System.currentTimeMillis() -
								this.prefs.getLastUpdateTime()) >
							604800000L) ?
								-1L : 
								releaseDate + 1209600000L;
				result = unixTime > backoffReferenceTime ?
						!AppUtils.isLicenseValid(this.context) :
							false;
			}
		}
		return result;
	}
	
	public void addListener(StateListener listener) {
		synchronized (this.listeners) {
			if (!this.listeners.contains(listener)) {
				this.listeners.add(listener);
			}
		}
	}

	final List<StateListener> listeners =
			new ArrayList<StateListener>();
	
	/**
	 * A flag set when the license check is due and the license is not valid.
	 */
	static final int LICENSE_CHECK_FAILED_FLAG = 0x1;
	
	/**
	 * A flag to indicate that the user's free period has expired.
	 */
	static final int EXPIRED_FLAG = 0x2;
	
	static final int NOT_LICENSED_FLAG = 0x4;
	
	static final String TAG = LicenseState.class.getSimpleName();
	
	@Override
	public void onAppCatLoaded(AppCat appCat, DataSource source) {
		if (appCat.isExpired(this.context)) {
			setFlag(
					EXPIRED_FLAG,
					true);
		}
	}
	
	private final EmberPreferences prefs;
	
	private final LicenseManager licenseManager;
	
	final private Context context;
	
	private final Handler handler = new Handler();

	int flags = 0;
}

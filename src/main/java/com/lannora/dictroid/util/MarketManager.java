package com.lannora.dictroid.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.lannora.licensing.DummyLicenseManager;
import com.lannora.licensing.LicenseManager;

import java.util.List;

/**
 * Class for handling market-specific logic.
 *
 */
public class MarketManager {
	public final MarketType marketType;
	
	private static MarketManager instance = null;
	
	/**
	 * Get the market code for the current build.
	 */
	public static String getMarketCode(Context context) {
		// Reads the manifest meta-data value; getInstance requires it to match a MarketType
		// constant name exactly.
		return AppUtils.getMetaData(
				context,
				MARKET_KEY);
	}
	
	/**
	 * Return whether market handles market:// intents. 
	 */
	public boolean isMarketAvailable() {
		return this.marketType.isAvailable();
	}
	
	/**
	 * Return whether we believe market:// intent can be opened.
	 */
	public boolean canOpenMarket(boolean searchOK) {
		return this.marketType.canOpenMarket(
				searchOK ? null : this.context);
	}
	
	/**
	 * Get an intent to open the market to the details page of this app.
	 * 
	 * @return a market intent, or null if the market has no URI for this app
	 */
	public Intent getMarketIntent(boolean searchOK) {
		Uri uri =
				this.marketType.getPackageUri(
						this.context,
						this.context.getPackageName(),
						searchOK);
		if (uri == null) {
			return null;
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			return intent;
		}
	}
	
	/**
	 * Get an intent to open the market to the details page of the specified
	 * package.
	 * 
	 * @param pkgId
	 * @return a market intent, or null if the market has no URI for the package
	 */
	public Intent getMarketIntentForPackage(String pkgId, boolean searchOK) {
		Uri uri =
				this.marketType.getPackageUri(
						this.context,
						pkgId,
						searchOK);
		if (uri == null) {
			return null;
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			return intent;
		}
	}
	
	public Intent getMarketIntentIfSupported(
			String pkgId,
			boolean searchOK) {
		// A package the market type does not support gives null without building a URI.
		if (!this.marketType.supportsPackage(pkgId)) {
			return null;
		} else {
			Uri uri =
					this.marketType.getPackageUri(
							this.context,
							pkgId,
							searchOK);
			if (uri == null) {
				return null;
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				return intent;
			}
		}
	}
	
	public Intent getDetailsIntent(String pkgId) {
		Uri uri =
				this.marketType.getDetailsUri(
						this.context,
						pkgId);
		
		if (uri == null) {
			return null;
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			return intent;
		}
	}
	
	/**
	 * @return the market URI for the given web URI
	 */
	public Uri toMarketUri(Uri webUri) {
		return this.marketType.toMarketUri(
				this.context,
				webUri);
	}
	
	public LicenseManager getLicenseManager(
			EmberPreferences prefs) {
		// Created on the first call only; prefs passed on later calls are ignored. Non-pro builds
		// get a DummyLicenseManager.
		if (this.licenseManager == null) {
			if (AppUtils.isProBuild(this.context)) {
				this.licenseManager =
						this.marketType.createLicenseManager(
								prefs);
				
			} else {
				this.licenseManager = new DummyLicenseManager();
			}
		}
		return this.licenseManager;
	}
	
	@Override
	public String toString() {
		return String.valueOf(this.marketType);
	}
	
	/**
	 * Both arguments are required.
	 */
	private MarketManager(MarketType marketType, Context context) {
		if (marketType == null) {
			throw new NullPointerException("marketType is null");
		} else if (context == null) {
			throw new NullPointerException("context is null");
		}
		this.marketType = marketType;
		this.context = context;
	}
	
	private LicenseManager licenseManager;
	
	/**
	 * Lazily creates one process-wide instance without synchronization. The first caller's context
	 * is kept for the instance's lifetime.
	 */
	public static MarketManager getInstance(Context context) {
		if (instance == null) {
			String marketCode = getMarketCode(context);
			MarketType marketType;
			try {
				// An unknown or null market code becomes IllegalStateException.
				marketType = MarketType.valueOf(marketCode);
			} catch (Throwable t) {
				throw new IllegalStateException(
						"Unable to instantiate using market code: " + marketCode,
						t);
			}
			Log.i(TAG, "Market: " + marketType);
			instance = new MarketManager(marketType, context);
		}
		return instance;
	}

	/**
	 * Checks whether there is an activity that handles market:// intents.
	 * The first result is cached.
	 */
	static boolean hasMarketApp(PackageManager packageManager,
			boolean search) {
		// The cache ignores the search flag: whichever kind is queried first decides every later
		// answer.
		if (marketAppCache == null) {
			String uriString = "market://" + (search ? "search" : "details");
			Uri uri = Uri.parse(uriString);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			List<ResolveInfo> infos = packageManager
					.queryIntentActivities(intent, 0);
			// True when at least one activity resolves the intent.
			marketAppCache = !infos.isEmpty();
		}
		return marketAppCache;
	}
	
	/**
	 * Checks whether the Google Play Store is installed.
	 * 
	 * @param packageManager
	 * @return whether the Google Play Store is installed.
	 */
	private static boolean isPlayStoreInstalled(PackageManager packageManager) {
		boolean isInstalled = false;
		try {
			// NameNotFoundException means not installed; other exceptions propagate.
			isInstalled = packageManager.getPackageInfo(
					"com.android.vending", 0) != null;
		} catch (NameNotFoundException e) {
			// google play store is not installed
		}
		return isInstalled;
	}
	
	/**
	 * Checks whether the current device is located in an area
	 * where Google Play is supported.
	 * 
	 * @param context
	 * @return whether the current device is in an area where Google Play is
	 * supported
	 */
	public static boolean isGooglePlayRegion(Context context) {
		boolean isGooglePlayRegion = false;
		// Only results computed with the Play Store present are cached; a missing store is checked
		// again on every call.
		if (playRegionCache != null) {
			isGooglePlayRegion = playRegionCache;
		} else {
			PackageManager packageManager = context.getPackageManager();
			boolean playStoreInstalled = isPlayStoreInstalled(packageManager);
			if (!playStoreInstalled) {
				isGooglePlayRegion = false;
			} else {
				String simCountry = AppUtils.getSimCountry(context);
				// Only a SIM country of cn or tw, in any case, rules out a Play region. An unknown
				// SIM country counts as a Play region.
				isGooglePlayRegion = !(simCountry != null &&
						(simCountry.toLowerCase().equals("cn") ||
						simCountry.toLowerCase().equals("tw")));
				playRegionCache = isGooglePlayRegion;
			}
		}
		return isGooglePlayRegion;
	}
	
	/**
	 * Checks whether the Google Play store exists in the current region.
	 * 
	 * @param context
	 * @return true if the store does not exist in the current region
	 * false if the store does exist
	 * null if the region's Play Store status is unknown
	 */
	public static Boolean checkGooglePlayRegion(Context context) {
		if (context == null) {
			throw new NullPointerException("context null");
		}
		// Unlike isGooglePlayRegion, this is never cached and falls back to the network country
		// when the SIM country is blank.
		Boolean isBlockingRegion = null;
		PackageManager packageManager = context.getPackageManager();
		boolean playStoreInstalled = isPlayStoreInstalled(packageManager);
		if (!playStoreInstalled) {
			isBlockingRegion = true;
		} else {
			String simCountry = AppUtils.getSimCountry(context);
			if (StringUtils.isBlank(simCountry)) {
				String networkCountry = AppUtils.getNetworkCountry(context);
				if (StringUtils.isBlank(networkCountry)) {
					// Connectivity only decides between false and null when neither country is
					// known.
					if (AppUtils.isNetworkConnected(context)) {
						// connected, but the country is unknown
						isBlockingRegion = false;
					} else {
						// not connected and the country is unknown
						isBlockingRegion = null;
					}
				} else {
					isBlockingRegion = 
							networkCountry.toLowerCase().equals("cn") ||
							networkCountry.toLowerCase().equals("tw");
				}
			} else {
				isBlockingRegion = 
						simCountry.toLowerCase().equals("cn") ||
						simCountry.toLowerCase().equals("tw");
			}
		}
		return isBlockingRegion;
	}

	/**
	 * Cached result of {@link #isGooglePlayRegion(Context)}.
	 */
	private static Boolean playRegionCache = null;
	
	private static Boolean marketAppCache = null;
	
	private static final String MARKET_KEY = "com.lannora.market";
	
	private static final String TAG = MarketManager.class.getSimpleName();
	
	private final Context context;
}

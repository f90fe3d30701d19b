package com.lannora.dictroid.util;

import android.content.Context;
import android.net.Uri;

import com.lannora.licensing.DummyLicenseManager;
import com.lannora.licensing.LicenseManager;

/**
 * The app store a build is published on, named by the manifest meta-data com.lannora.market
 * (MarketManager.getInstance). Each knows the links its store app and its web site take.
 */
public enum MarketType {
	GOOGLE("market://details?id=", "https://play.google.com/store/apps/details?id=",
			"play.google.com");

	private final String marketDetailsPrefix;

	private final String webDetailsPrefix;

	private final String webHost;

	private MarketType(String marketDetailsPrefix, String webDetailsPrefix, String webHost) {
		this.marketDetailsPrefix = marketDetailsPrefix;
		this.webDetailsPrefix = webDetailsPrefix;
		this.webHost = webHost;
	}

	/**
	 * Whether this store has an app that opens market:// links.
	 */
	public boolean isAvailable() {
		return this.marketDetailsPrefix != null;
	}

	/**
	 * Whether a market link can be opened: with a context, only when a store app on the device
	 * handles it; without one, whenever the store has such an app.
	 */
	public boolean canOpenMarket(Context context) {
		return isAvailable()
				&& (context == null || MarketManager.hasMarketApp(context.getPackageManager(), false));
	}

	/**
	 * Whether this store can carry the package: any well-formed package name.
	 */
	public boolean supportsPackage(String packageName) {
		return packageName != null && packageName.indexOf('.') > 0;
	}

	/**
	 * The package's store page: a market link when a store app can open it, else, when searchOK,
	 * the web page a browser opens; otherwise null.
	 */
	public Uri getPackageUri(Context context, String packageName, boolean searchOK) {
		if (!supportsPackage(packageName)) {
			return null;
		} else if (canOpenMarket(context)) {
			return Uri.parse(this.marketDetailsPrefix + packageName);
		} else {
			return searchOK ? Uri.parse(this.webDetailsPrefix + packageName) : null;
		}
	}

	/**
	 * The package's details page, in the store app when it can open it, else on the web.
	 */
	public Uri getDetailsUri(Context context, String packageName) {
		return getPackageUri(context, packageName, true);
	}

	/**
	 * A link to a details page on the store's web site, turned into the market link when a store
	 * app can open it; any other link is returned unchanged.
	 */
	public Uri toMarketUri(Context context, Uri webUri) {
		if (webUri != null && this.webHost.equals(webUri.getHost())) {
			String packageName = webUri.getQueryParameter("id");
			if (supportsPackage(packageName) && canOpenMarket(context)) {
				return Uri.parse(this.marketDetailsPrefix + packageName);
			}
		}
		return webUri;
	}

	/**
	 * There is no licence server for any store, so the manager handed out always refuses.
	 */
	public LicenseManager createLicenseManager(EmberPreferences prefs) {
		return new DummyLicenseManager();
	}
}

package com.lannora.dictroid.download;

import java.net.URL;

/**
 * Download service that installs what a URL names.
 */
public abstract class UrlInstallService extends DownloadService {

	public abstract boolean install(URL url);

}

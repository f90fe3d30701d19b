package com.lannora.dictroid.download;

import java.net.URL;

/**
 * Download service that declares which URLs it can handle.
 */
public abstract class UrlMatcher extends DownloadService {

	public abstract boolean matches(URL url);

}

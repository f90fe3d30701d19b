package com.lannora.dictroid.manager;

import android.util.Log;

import com.lannora.dictroid.framework.AppSessionService;

import java.net.URL;

/**
 * Creates instances of {@link ContainerSpec} based on data URLs.
 * 
 */
public class ContainerFactory {

	private static final String TAG = ContainerFactory.class.getSimpleName();

	/**
	 * Creates a container specification given a data (dictionary) url.
	 * 
	 * @param dataUrl
	 * @param sessionService
	 * @return the container specification, or <code>null</code> if none is
	 *         available
	 * @throws ContainerException
	 *             if a problem occurred loading the dictionary
	 * 
	 */
	public static ContainerSpec getContainer(URL dataUrl,
			AppSessionService sessionService) throws ContainerException {
		// A null URL is rejected up front. A null result means no container is available and is
		// only logged, not thrown.
		if (dataUrl == null) {
			throw new NullPointerException("dataUrl is null");
		}
		ContainerSpec dict = ContainerLoader.load(dataUrl, sessionService);
		if (dict == null) {
			Log.i(TAG, "No container for: " + dataUrl);
		}
		return dict;
	}
}

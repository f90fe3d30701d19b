package com.lannora.dictroid.manager;

import android.net.Uri;

import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.util.StringUtils;

/**
 * A base {@link DictContainer} implementation.
 * 
 */
public abstract class BaseDictContainer implements DictContainer {

	protected final ContainerSpec spec;
	private final String containerId;

	protected BaseDictContainer(ContainerSpec parser) {
		spec = parser;
		// The container ID is the last path segment of the dictionary URI, e.g. a URI ending in
		// /abcce gives "abcce". A null URI or a blank segment makes construction fail.
		Uri uri = parser.getDatabaseHelper().dictUri;
		containerId = (uri == null ? null : uri.getLastPathSegment());
		if (StringUtils.isBlank(containerId)) {
			throw new IllegalStateException("lastPathSegment is blank: " + uri);
		}
	}

	@Override
	public ContainerSpec getSpec() {
		return spec;
	}

	@Override
	public AbstractSubject getSubject() {
		return spec.getSubject();
	}

	/**
	 * @return the ID of the container, the last path segment of the
	 *         dictionary URI
	 */
	public String getContainerId() {
		return containerId;
	}

}

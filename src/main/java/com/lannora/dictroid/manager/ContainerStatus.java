package com.lannora.dictroid.manager;

/**
 * The current status for a container, indicating, among other things whether or
 * not it is usable.
 *
 */
public enum ContainerStatus {

	/**
	 * Enum ordinals follow declaration order, so reordering these constants changes ordinal()
	 * values.
	 */
	VALID, APP_UPDATE_REQUIRED, DICT_UPDATE_REQUIRED, ERROR;
}

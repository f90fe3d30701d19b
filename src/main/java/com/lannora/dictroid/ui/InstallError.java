package com.lannora.dictroid.ui;

/**
 * Passed to InstallListener.onDictionaryError together with the causing exception.
 */
public enum InstallError {

	/**
	 * An unspecified error
	 */
	ERROR,

	/**
	 * An existing dictionary URI was expected but none was found
	 */
	DICT_URI_NOT_FOUND,

	/**
	 * All dictionary installations failed
	 */
	ALL_DICTIONARIES_FAILED,

	/**
	 * No dictionary was installed because nothing was available
	 */
	NO_DICTIONARIES_AVAILABLE,

	/**
	 * No dictionary was installed because no others were found
	 */
	NO_OTHER_DICTIONARIES_FOUND,

	/**
	 * An app update is required to use a supported dictionary
	 */
	APP_UPDATE_REQUIRED,

	/**
	 * A dictionary update is required to work with this app
	 */
	DICT_UPDATE_REQUIRED,

	/**
	 * The user cancelled the install
	 */
	USER_CANCELLED
}

package com.lannora.dictroid.results;

public enum LoadState {
	/** process should continue normally */
	DEFAULT,
	/** load should be aborted */
	ABORTED,
	/** process should block until it is un-paused or aborted */
	PAUSED
};

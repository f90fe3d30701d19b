package com.lannora.dictroid.framework;

/**
 * Client side of a session: onAlive comes at most once, and onRequest ends all further status
 * handling.
 */
public interface SessionCallbacks {
	/**
	 * Called once when the session becomes alive, together with a callback that unbinds it.
	 * @param session the session that is now alive
	 * @param onComplete call to release the session
	 */
	public void onAlive(AppFacade session, ReadyCallback onComplete);
	/**
	 * Called with the new request when an activity is requested; no further status changes are handled afterwards.
	 * @param newSearchableRequest the new request that should be used
	 */
	public void onRequest(CharSequence newSearchableRequest);
}

/*
 * Unbind callback handed to session clients: onComplete first removes the status listener from the
 * service, so no further status changes reach it, then runs the wrapped callback.
 */
package com.lannora.dictroid.framework;

class NotifyingUnbinder implements ReadyCallback {
	final SessionStatusHandler outer;

	private final AppSessionService service;
	private final StatusListener listener;
	private final ReadyCallback next;


	NotifyingUnbinder(SessionStatusHandler outer, AppSessionService service,
			StatusListener listener, ReadyCallback next) {
		this.outer = outer;
		this.service = service;
		this.listener = listener;
		this.next = next;
	}

	@Override
	public void onComplete() {
		service.removeStatusListener(listener);
		this.next.onComplete();
	}
}

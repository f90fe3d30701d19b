package com.lannora.dictroid.results;

/**
 * Runs on the handler thread to notify observers of a change.
 */
class ChangeNotifier implements Runnable {

	final AbstractResultSource source;

	ChangeNotifier(final AbstractResultSource source) {
		this.source = source;
	}

	@Override
	public void run() {
		// skip notifying once the source has been aborted
		if (!source.aborted.get()) {
			// The flag is checked again under the source's lock, so an abort that lands between
			// the two checks suppresses the notice.
			synchronized (source) {
				if (!source.aborted.get())
					source.observers.notifyChanged();
			}
		}
	}
}

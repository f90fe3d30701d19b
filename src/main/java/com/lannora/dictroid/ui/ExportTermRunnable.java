package com.lannora.dictroid.ui;

import com.lannora.dictroid.query.WordListDescriptor;

class ExportTermRunnable implements Runnable {

	final TagActionClickListener owner;
	private final WordListDescriptor term;

	ExportTermRunnable(TagActionClickListener owner, WordListDescriptor term) {
		this.owner = owner;
		this.term = term;
	}

	@Override
	public void run() {
		// Starts the export of the term's list once the message dialog runs this.
		owner.owner.starredMgr.startExport(term);
	}
}

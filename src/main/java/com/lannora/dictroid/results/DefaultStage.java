/*
 * Search stage that runs only while the source has no results: accepts returns true, which makes
 * SearchResultSource skip the stage, once any entry exists, and acceptsEntry never excludes a
 * query.
 */
package com.lannora.dictroid.results;

import com.lannora.dictroid.audio.Query;
import com.lannora.dictroid.subject.AbstractSubject;

class DefaultStage implements ItemFilter {

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean accepts(SearchResultSource stream) {
		return stream.getCount() != 0;
	}

	@Override
	public boolean acceptsEntry(SearchResultSource stream, Query query) {
		return false;
	}

	// only subjects in the query's language are searched by this stage
	@Override
	public boolean acceptsEntryIn(SearchResultSource stream, Query query, AbstractSubject subject) {
		return subject.getSubjectCode().getLanguageInfo() != query.lang;
	}

}

/*
 * Two-level cycling query: the outer list, handled by CyclableQueryBase, holds one entry per
 * dictionary language, and each entry can cycle its own subjects. cycleDict moves between
 * languages, while cycle, isCyclable and getSubject act on the current entry only. getCursorSource
 * builds a Query for the current language from the base text and keeps it, keyed by language.
 */
package com.lannora.dictroid.queryplan;

import com.lannora.dictroid.audio.Language;
import com.lannora.dictroid.audio.Query;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.query.TextQuery;
import com.lannora.dictroid.subject.AbstractSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanQuery extends CyclableQueryBase implements CyclableQuery {

	private final Map cursorCache = new HashMap();

	public PlanQuery(final TextQuery query, final List list) {
		super(query, list);
	}

	public synchronized boolean isDictCyclable() {
		return super.hasSeveralEntries();
	}

	public synchronized Language cycleDict() {
		super.cycleEntry();
		return getDictLanguage();
	}

	@Override
	public boolean isCyclable() {
		return currentEntry().isCyclable();
	}

	@Override
	public synchronized AbstractSubject cycle() {
		return currentEntry().cycle();
	}

	public Language getDictLanguage() {
		SubjectQuery entryQuery = currentEntry().getQuery();
		// Each entry's query must be a TextQuery, and its filter field is taken as the language.
		return ((TextQuery) entryQuery).filter;
	}

	// one query is created and cached per dictionary language
	public Query getCursorSource() {
		Language lang = getDictLanguage();
		Query languageQuery = (Query) cursorCache.get(lang);
		if (languageQuery == null) {
			final String str = ((TextQuery) query).queryStr;
			languageQuery = lang.createQuery(str);
			cursorCache.put(lang, languageQuery);
		}
		return languageQuery;
	}

	@Override
	public AbstractSubject getSubject() {
		return currentEntry().getSubject();
	}

}

package com.lannora.dictroid.manager;

import com.lannora.dictroid.audio.MatchMode;
import com.lannora.dictroid.audio.Query;
import com.lannora.dictroid.entry.ChainedEntry;
import com.lannora.dictroid.entry.EntryRenderer;
import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.results.EntryAppendable;
import com.lannora.dictroid.results.ResultSource;
import com.lannora.dictroid.subject.AbstractSubject;

import java.util.Collection;

/**
 * A dictionary instance, used for looking up and searching entries.
 * 
 */
public interface DictContainer {

	/**
	 * @return the instance's container specification
	 */
	ContainerSpec getSpec();

	/**
	 * @return the instance's subject
	 */
	AbstractSubject getSubject();

	/**
	 * Free any resources held by this container
	 */
	void close();

	/**
	 * @return the entry rendering index for this dictionary
	 */
	EntryRenderer getRenderer();

	/**
	 * Find an entry by id.
	 * 
	 * @param id
	 * @return the entry with the requested id
	 */
	ChainedEntry findEntry(long id);

	/**
	 * Find the entry next to an id.
	 * 
	 * @param id
	 * @param forward
	 *            true for the entry after the id, false for the one before it
	 * @return the neighbouring entry, or null at either end
	 */
	ChainedEntry findEntry(long id, boolean forward);

	/**
	 * Search the dictionary with the supplied query.
	 * 
	 * @param query
	 *            the search query
	 * @return the search result
	 */
	ResultSource findSearchResult(SubjectQuery query);

	/**
	 * Returns an untyped collection. The element type and how the query string is matched are left
	 * to each implementation, unlike findSearchResult, which takes a structured SubjectQuery.
	 */
	Collection search(String query);

	/**
	 * Match against entries, adding the results to the supplied matches.
	 */
	boolean applyFilter(Query queryFilter, MatchMode mode,
			EntryAppendable matches);

}

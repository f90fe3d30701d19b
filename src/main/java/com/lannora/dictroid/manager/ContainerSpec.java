package com.lannora.dictroid.manager;

import com.lannora.dictroid.query.SubjectQuery;
import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.dictroid.util.DictionaryInfo;

import java.util.LinkedHashSet;

/**
 * A specification for a dictionary data container.
 * 
 */
public interface ContainerSpec {

	/**
	 * @return the named subject
	 */
	AbstractSubject getSubject();

	/**
	 * @param datum
	 * @return the set of names for the supplied datum
	 */
	LinkedHashSet getNames(String datum);

	/**
	 * Read the specification contents, returning a collection of data items.
	 * 
	 * @param includeContents
	 * @return collection of items from the container
	 */
	LinkedHashSet getItems(boolean includeContents);

	/**
	 * @param query
	 * @return <code>true</code> if the supplied query is supported
	 */
	boolean supports(SubjectQuery query);

	/**
	 * @return the information about this dictionary instance
	 */
	DictionaryInfo getDatabaseHelper();

	/**
	 * @return the status of this specification
	 */
	ContainerStatus getStatus();

	/** @return whether the container is ready */
	boolean isReady();

	/**
	 * @return this specification's dictionary container
	 */
	DictContainer getDictContainer();

}

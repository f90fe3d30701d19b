/*
 * Query that can step through several subjects and report the current one.
 */
package com.lannora.dictroid.queryplan;

import com.lannora.dictroid.subject.AbstractSubject;

public interface CyclableQuery extends QueryProvider {

	public boolean isCyclable();

	public abstract AbstractSubject cycle();

	public abstract AbstractSubject getSubject();

}

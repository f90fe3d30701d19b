package com.lannora.dictroid.query;

import com.lannora.dictroid.util.Language;

/**
 * A query bound to a subject code.
 */
abstract public class SubjectQuery {

	/**
	 * @return the subject code of this query
	 */
	abstract public Language subjectCode();
	
	/**
	 * The base form only accepts the identical subject and returns this, otherwise it throws.
	 * TextQuery overrides this to copy.
	 */
	public SubjectQuery switchSubjectCode(Language subjectCode) {
		if (subjectCode != subjectCode()) {
			throw new IllegalStateException(
					"Tried to switch subject code to incompatible value: " +
							subjectCode);
		}
		return this;
	}
	

	@Override
	public int hashCode() {
		// 17 seeds the subclasses' hash folding.
		return 17;
	}

	@Override
	public boolean equals(Object o) {
		// Any two SubjectQuery instances match here. Subclasses narrow it further.
		return (o == this) || (o instanceof SubjectQuery);

	}




}

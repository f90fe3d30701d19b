/*
 * Unchecked exception that carries, along with its message, the SubjectQuery it was raised for,
 * available through getKey.
 */
package com.lannora.dictroid.query;

@SuppressWarnings("serial")
public class QueryException extends RuntimeException {
	
	public QueryException(String message, SubjectQuery key) {
		super(message);
		this.key = key;
	}
	

	public SubjectQuery getKey() {
		return key;
	}

	final private SubjectQuery key;
}

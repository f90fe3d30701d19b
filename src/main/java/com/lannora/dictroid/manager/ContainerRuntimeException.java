package com.lannora.dictroid.manager;

/**
 * Thrown when catching other runtime exceptions, to track the source of the
 * problem.
 * 
 */
public class ContainerRuntimeException extends RuntimeException {

	/**
	 * The container in use when the wrapped exception occurred, so handlers can tell which
	 * dictionary failed.
	 */
	public final DictContainer container;
	
	public ContainerRuntimeException(DictContainer container,
			Throwable cause) {
		super(cause);
		this.container = container;
	}

}

package com.dorvofen.core.exceptions;

/**
 * Library-specific exception to indicate the network is not reachable.
 */
public class NoInternetException extends Exception {
	/**
	 * Fixed serialization version; this class adds no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Basic constructor
	 * 
	 * @param errorMsg
	 *            The error message
	 */
	public NoInternetException(String errorMsg) {
		super(errorMsg);
	}

}

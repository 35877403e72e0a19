package com.dorvofen.core.exceptions;

/**
 * Exception when there is a dependency check failure. 
 */
public class DependencyCheckException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	private static final long serialVersionUID = 1L;

	public DependencyCheckException(String detailMessage) {
		super(detailMessage);
	}
}

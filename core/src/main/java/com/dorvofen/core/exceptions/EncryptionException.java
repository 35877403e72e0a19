package com.dorvofen.core.exceptions;

/**
 * Exception that is thrown by the utility for encryption.
 */

public class EncryptionException extends Exception {

	/**
	 * Checked, so callers that encrypt must handle or declare it.
	 */
	private static final long serialVersionUID = 1L;

	public EncryptionException(String errorMsg) {
		super(errorMsg);
	}
}

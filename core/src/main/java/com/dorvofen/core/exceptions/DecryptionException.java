package com.dorvofen.core.exceptions;

/**
 * @hide
 * Exception that is thrown by the utilities during decryption. 
 */

public class DecryptionException extends Exception {

	/**
	 * Fixed serial version for the Serializable contract that Exception carries.
	 */
	private static final long serialVersionUID = 1L;

	public DecryptionException(String errorMsg) {
		super(errorMsg);
	}
}

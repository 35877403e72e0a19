/*
 * Checked exception that carries an optional integer error code alongside the usual message and
 * cause.
 */
package com.dorvofen.core.exceptions;

public class PwException extends Exception {

	/**
	 * Stays -1 unless a constructor taking an errorCode is used, so -1 means no code was given.
	 */
	private int errorCode = -1;

	private static final long serialVersionUID = 1L;

	public PwException() {
		super();
	}

	public PwException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public PwException(String detailMessage) {
		super(detailMessage);
	}

	public PwException(String detailMessage, int errorCode) {
		super(detailMessage);
		this.errorCode = errorCode;
	}

	public PwException(Throwable throwable) {
		super(throwable);
	}

	public PwException(Throwable throwable, int errorCode) {
		super(throwable);
		this.errorCode = errorCode;
	}

	public PwException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PwException(String detailMessage, Throwable throwable, int errorCode) {
		super(detailMessage, throwable);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The code can be changed after construction, so a handler can attach one to an exception
	 * built without it.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}


}

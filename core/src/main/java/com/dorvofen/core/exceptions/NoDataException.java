package com.dorvofen.core.exceptions;

/**
 * Exception to notify the module that there is no data.
 */
public class NoDataException extends Exception {
    /**
     * Checked, so callers must handle or declare the no-data case.
     */
    private static final long serialVersionUID = 1L;

    public NoDataException(String msg) {
        super(msg);
    }
}

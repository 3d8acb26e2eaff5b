/*
 * Checked exception whose constructors each pass their arguments to the matching Exception
 * constructor without adding state. VAEConnectionException extends it, so a handler for
 * BDTException also catches that subtype.
 */
package com.pelvofen.bdt.exception;

public class BDTException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    public BDTException(String string) {
        super(string);
    }

    public BDTException() {
    }

    public BDTException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public BDTException(String message, Throwable cause) {
        super(message, cause);
    }

    public BDTException(Throwable cause) {
        super(cause);
    }

}

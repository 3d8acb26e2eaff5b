/*
 * Checked subtype of BDTException with the same five constructors, each forwarding its arguments
 * unchanged. A BDTException handler catches it too, while a narrower handler can single it out.
 */
package com.pelvofen.bdt.exception;

public class VAEConnectionException extends BDTException {

    public VAEConnectionException() {
    }

    public VAEConnectionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public VAEConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public VAEConnectionException(String string) {
        super(string);
    }

    public VAEConnectionException(Throwable cause) {
        super(cause);
    }

}

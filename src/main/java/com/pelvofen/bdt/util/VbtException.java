/*
 * Unchecked exception that these utilities throw to report failures; it can carry no detail, a
 * message, a cause, or both.
 */
package com.pelvofen.bdt.util;

public class VbtException extends RuntimeException {
    public VbtException() {
    }

    public VbtException(Exception e) {
        super(e);
    }

    public VbtException(String message) {
        super(message);
    }

    public VbtException(String message, Throwable cause) {
        super(message, cause);
    }
}

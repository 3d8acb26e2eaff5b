/*
 * Unchecked exception that can carry an array of error strings alongside the usual message and
 * cause. Because it extends RuntimeException, methods throwing it need no throws clause.
 */
package com.pelvofen.bdt.exception;

public class ValidationException extends RuntimeException {

    /**
     * Stays null for constructors that take no errors array. Otherwise the given array is stored
     * and returned by getErrors as it is.
     */
    private String[] errors;

    public ValidationException() {
    }

    public ValidationException(Exception e) {
        super(e);
    }

    public ValidationException(String[] errors) {
        super();
        this.errors = errors;
    }

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidationException(String message, String[] errors) {
        super(message);
        this.errors = errors;
    }

    public ValidationException(String message, Throwable cause, String[] errors) {
        super(message, cause);
        this.errors = errors;
    }

    public String[] getErrors() {
        return errors;
    }
}

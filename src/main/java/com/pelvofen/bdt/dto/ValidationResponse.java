/*
 * Holds validation error messages; the array is stored and returned by reference.
 */
package com.pelvofen.bdt.dto;

public class ValidationResponse {

    private String[] errors;

    public ValidationResponse(String[] errors) {
        this.errors = errors;
    }

    public String[] getErrors() {
        return errors;
    }
}

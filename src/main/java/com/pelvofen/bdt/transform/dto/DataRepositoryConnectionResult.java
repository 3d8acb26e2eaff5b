package com.pelvofen.bdt.transform.dto;

/**
 * Outcome of a repository connection test: status is "Success" or "Error", and message says why.
 */
public class DataRepositoryConnectionResult {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

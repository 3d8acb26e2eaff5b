/*
 * Error payload holding a message, a code and a reason, plus a fixed "ERROR" status; toString
 * gives its JSON form through AbstractInfo.
 */
package com.pelvofen.bdt.dto;

public class ErrorResponse extends AbstractInfo {

    private String errorMessage;
    private String errorCode;
    private String reason;

    /**
     * Static and constant, shared by every instance and exposed through getStatus.
     */
    private static final String status = "ERROR";

    /**
     * The cause argument is stored as reason.
     */
    public ErrorResponse(String errorMessage, String errorCode, String cause) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.reason = cause;
    }


    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getReason() {
        return reason;
    }

    public String getStatus() {
        return status;
    }


}

package com.pelvofen.bdt.centralconfig;

/**
 * Reply of the data protection service's token request, read with JsonUtil (Jackson, fields
 * only, unknown keys ignored). A successful reply has a jwt; a failed one an errorMessage.
 */
public class DataProtectionResult {

    private String jwt;
    private String errorMessage;

    public String getJwt() {
        return jwt;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

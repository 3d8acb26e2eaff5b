package com.pelvofen.bdt.dto.vts.v2;

import com.pelvofen.bdt.dto.AbstractInfo;

/**
 * One tokenize or detokenize reply from VTS, read with JsonUtil (Jackson, fields only, unknown
 * keys ignored). status is "Succeed" on success, with token (tokenize) or data (detokenize);
 * otherwise reason says why.
 */
public class TokenizationResult extends AbstractInfo {

    private String status;
    private String token;
    private String data;
    private String reason;

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public String getData() {
        return data;
    }

    public String getReason() {
        return reason;
    }
}

package com.pelvofen.bdt.vts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Returns the response body as a UTF-8 string, or null when there is no body. Unlike
 * BasicResponseHandler it does not throw on a non-2xx status, so callers can check the status
 * themselves and report the body.
 */
public class BasicJsonResponseHandler implements ResponseHandler<String> {

    @Override
    public String handleResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }
        return EntityUtils.toString(entity, StandardCharsets.UTF_8);
    }
}

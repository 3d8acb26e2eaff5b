/*
 * SSL mode read from the sslmode property of both SSL config classes; by default Jackson matches
 * the exact constant name.
 */
package com.pelvofen.bdt.dto.config;

public enum  SslMode {
    DEFAULT,
    ALLOW_ALL,
    SPECIFY_SSL_CERT;
}

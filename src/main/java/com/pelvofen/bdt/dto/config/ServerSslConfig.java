/*
 * Server-side SSL settings: a mode, a truststore path, its password as a char array and a
 * host-name check flag, read through the annotated constructor. The password is written only under
 * WithPasswordView, and the other fields are written under both views.
 */
package com.pelvofen.bdt.dto.config;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.pelvofen.bdt.dto.AbstractInfo;

public class ServerSslConfig extends AbstractInfo {

    private SslMode sslMode;
    private boolean verifyHostname;
    private String truststore;
    private char[] password;

    /**
     * A missing verifyHostname is read as false, since the parameter is a primitive boolean.
     */
    @JsonCreator
    public ServerSslConfig(@JsonProperty("sslmode")  @JsonAlias("sslMode") SslMode sslMode,@JsonProperty("truststore") String truststore, @JsonProperty("password") char[] password, @JsonProperty("verifyHostname") boolean verifyHostname) {
        this.sslMode = sslMode;
        this.truststore = truststore;
        this.password = password;
        this.verifyHostname = verifyHostname;
    }

    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public SslMode getSslMode() {
        return sslMode;
    }

    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public String getTruststore() {
        return truststore;
    }

    /**
     * Written only under WithPasswordView, so a WithoutPasswordView serialization omits it.
     */
    @JsonView(ConfigInfo.WithPasswordView.class)
    public char[] getPassword() {
        return password;
    }

    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public boolean isVerifyHostname() {
        return verifyHostname;
    }

    public void setSslMode(SslMode sslMode) {
        this.sslMode = sslMode;
    }

    public void setVerifyHostname(boolean verifyHostname) {
        this.verifyHostname = verifyHostname;
    }

    public void setTruststore(String truststore) {
        this.truststore = truststore;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }
}

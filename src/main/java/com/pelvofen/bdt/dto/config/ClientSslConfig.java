/*
 * Client-side SSL settings read from JSON through the annotated constructor: a mode, a keystore
 * path and two passwords held as char arrays. Each getter is tagged with a ConfigInfo view. The
 * passwords are written only under WithPasswordView, while the mode and keystore are written under
 * both views.
 */
package com.pelvofen.bdt.dto.config;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.pelvofen.bdt.dto.AbstractInfo;

public class ClientSslConfig extends AbstractInfo {

    private SslMode sslMode;
    private String keystore;
    private char[] storePassword;
    private char[] keyPassword;

    /**
     * JSON names are lower case (sslmode, storepassword, keypassword), and camel-case aliases are
     * also accepted on input.
     */
    @JsonCreator
    public ClientSslConfig(@JsonProperty("sslmode")  @JsonAlias("sslMode") SslMode sslMode,@JsonProperty("keystore") String keystore, @JsonProperty("storepassword") @JsonAlias("storePassword") char[] storePassword, @JsonProperty("keypassword") @JsonAlias("keyPassword") char[]  keyPassword) {
        this.sslMode = sslMode;
        this.keystore = keystore;
        this.storePassword = storePassword;
        this.keyPassword = keyPassword;
    }

    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public SslMode getSslMode() {
        return sslMode;
    }

    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public String getKeystore() {
        return keystore;
    }

    /**
     * Both password getters use WithPasswordView, so a WithoutPasswordView serialization omits
     * them.
     */
    @JsonView(ConfigInfo.WithPasswordView.class)
    public char[] getStorePassword() {
        return storePassword;
    }

    @JsonView(ConfigInfo.WithPasswordView.class)
    public char[] getKeyPassword() {
        return keyPassword;
    }

    public void setSslMode(SslMode sslMode) {
        this.sslMode = sslMode;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    public void setStorePassword(char[] storePassword) {
        this.storePassword = storePassword;
    }

    public void setKeyPassword(char[] keyPassword) {
        this.keyPassword = keyPassword;
    }
}

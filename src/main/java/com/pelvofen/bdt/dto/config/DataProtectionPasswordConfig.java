package com.pelvofen.bdt.dto.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

/**
 * Password-based data protection settings, "@type": "password" or "PASSWORD". The password is
 * stored as Base64 text of the locally encrypted password and is written only under
 * WithPasswordView.
 */
public class DataProtectionPasswordConfig extends DataProtectionConfig {

    private String username;
    private char[] password;

    @JsonCreator
    public DataProtectionPasswordConfig(@JsonProperty("username") String username, @JsonProperty("password") char[] password) {
        this.username = username;
        this.password = password;
    }

    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public String getUsername() {
        return username;
    }

    @JsonView(ConfigInfo.WithPasswordView.class)
    public char[] getPassword() {
        return password;
    }
}

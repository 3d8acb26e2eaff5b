/*
 * Connection settings for VTS: host name, user name, password, token and detoken URLs, and nested
 * SSL settings, all read through the annotated constructor. The password is written only under
 * ConfigInfo's WithPasswordView; every other getter, including the nested SSL config, is written
 * under both views. The nested config's own getters decide whether its passwords appear.
 */
package com.pelvofen.bdt.dto.config;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.pelvofen.bdt.dto.AbstractInfo;

public class VtsConfig extends AbstractInfo{
    private String hostName;
    private String userName;
    /**
     * Held as a String here, while the SSL classes keep their passwords as char arrays.
     */
    private String password;
    private String tokenUrl;
    private String detokenUrl;
    private VtsSslConfig sslConfig;

    /**
     * The SSL block is read from "ssl" and also accepts the alias "sslConfig"; the other arguments
     * are bound by their exact names.
     */
    @JsonCreator
    public VtsConfig(@JsonProperty("hostName") String hostName, @JsonProperty("userName") String userName, @JsonProperty("password") String password, @JsonProperty("tokenUrl") String tokenUrl, @JsonProperty("detokenUrl") String detokenUrl, @JsonProperty("ssl") @JsonAlias("sslConfig") VtsSslConfig sslConfig) {
        this.hostName = hostName;
        this.userName = userName;
        this.password = password;
        this.tokenUrl = tokenUrl;
        this.detokenUrl = detokenUrl;
        this.sslConfig = sslConfig;
    }


    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public String getHostName() {
        return hostName;
    }

    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public String getUserName() {
        return userName;
    }

    /**
     * Written only under WithPasswordView, so a WithoutPasswordView serialization omits it.
     */
    @JsonView(ConfigInfo.WithPasswordView.class)
    public String getPassword() {
        return password;
    }

    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public String getTokenUrl() {
        return tokenUrl;
    }

    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public String getDetokenUrl() {
        return detokenUrl;
    }

    /**
     * Written under both views; the nested getters apply the same active view, so its passwords
     * are still left out under WithoutPasswordView.
     */
    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public VtsSslConfig getSslConfig() {
        return sslConfig;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public void setDetokenUrl(String detokenUrl) {
        this.detokenUrl = detokenUrl;
    }

    public void setSslConfig(VtsSslConfig sslConfig) {
        this.sslConfig = sslConfig;
    }
}

/*
 * Certificate-based data-protection settings, chosen by the "user_certificate" type name. They
 * pair a server-side and a client-side SSL config with a host name, each read through the
 * annotated constructor. The nested configs are written in both views, and their own getters
 * decide whether passwords appear.
 */
package com.pelvofen.bdt.dto.config;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class DataProtectionSslConfig extends  DataProtectionConfig {

    private ServerSslConfig serverConfig;
    private ClientSslConfig clientConfig;
    private String hostName;

    /**
     * Reads "server" and "client" in JSON and also accepts the field-style names serverConfig and
     * clientConfig.
     */
    @JsonCreator
    public DataProtectionSslConfig(@JsonProperty("server") @JsonAlias("serverConfig") ServerSslConfig serverConfig, @JsonProperty("client") @JsonAlias("clientConfig")  ClientSslConfig clientConfig, @JsonProperty("hostName") String hostName) {
        this.serverConfig = serverConfig;
        this.clientConfig = clientConfig;
        this.hostName = hostName;
    }

    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public ServerSslConfig getServerConfig() {
        return serverConfig;
    }

    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public ClientSslConfig getClientConfig() {
        return clientConfig;
    }

    public void setServerConfig(ServerSslConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public void setClientConfig(ClientSslConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    /**
     * Has no view tag and no setter, so it is set only at construction.
     */
    public String getHostName() {
        return hostName;
    }
}

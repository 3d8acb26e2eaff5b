/*
 * Pairs the server-side and client-side SSL configs that VtsConfig holds under "ssl". Both are
 * read through the annotated constructor and written under both views. Passwords inside them are
 * filtered by each nested class's own view tags.
 */
package com.pelvofen.bdt.dto.config;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.pelvofen.bdt.dto.AbstractInfo;

public class VtsSslConfig extends AbstractInfo{
    private ServerSslConfig serverConfig;
    private ClientSslConfig clientConfig;

    /**
     * Reads "server" and "client" in JSON and also accepts the aliases serverConfig and
     * clientConfig.
     */
    @JsonCreator
    public VtsSslConfig(@JsonProperty("server") @JsonAlias("serverConfig")  ServerSslConfig serverConfig, @JsonProperty("client") @JsonAlias("clientConfig") ClientSslConfig clientConfig) {
        this.serverConfig = serverConfig;
        this.clientConfig = clientConfig;
    }

    /**
     * Under WithoutPasswordView, so the nested object is written in both views, and the active
     * view still governs its password getters.
     */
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
}

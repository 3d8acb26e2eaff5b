/*
 * Wraps a set of action configs of one type T for rekeying. It passes null to
 * AbstractActionConfig, so it carries no action of its own.
 */
package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * contains information about rekeying
 */
public class Rekey<T extends AbstractActionConfig> extends AbstractActionConfig {

    private Set<T> config;
    
    @JsonCreator
    public Rekey(@JsonProperty("config") Set<T> config) {
        super(null);
        this.config = config;
    }

    public Set<T> getConfig() {
        return config;
    }
}

package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * contains information about tokenization
 */
public class Tokenization extends AbstractActionConfig {

    private String tokenGroup;
    private String tokenTemplate;

    /**
     * @param tokenGroup tokenGroup to use for tokenization
     * @param tokenTemplate token template to use
     * @param action tokenization action
     */
    @JsonCreator
    public Tokenization(@JsonProperty("tokenGroup") final String tokenGroup, @JsonProperty("tokenTemplate") final String tokenTemplate, @JsonProperty("action") final Action action ) {
        // Unlike JceFpeInfo, passes no key name to the superclass. tokenGroup and tokenTemplate
        // are kept as given and are null when absent from the JSON.
        super(action);
        this.tokenGroup = tokenGroup;
        this.tokenTemplate = tokenTemplate;
    }

    public String getTokenGroup() {
        return this.tokenGroup;
    }

    public String getTokenTemplate() {
        return tokenTemplate;
    }
}

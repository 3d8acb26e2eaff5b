/*
 * Carries a group, a template and a data string. All three are set once by the constructor and
 * read through getters. With no setters, these values cannot change after creation.
 */
package com.pelvofen.bdt.dto.vts.v2;

import com.pelvofen.bdt.dto.AbstractInfo;

public class TokenInfo extends AbstractInfo {
    private String group;
    
    private String template;
    
    private String data;
    
    public TokenInfo(String group, String template, String data) {
        this.group = group;
        this.template = template;
        this.data = data;
    }

    public String getGroup() {
        return group;
    }

    public String getTemplate() {
        return template;
    }

    public String getData() {
        return data;
    }
}

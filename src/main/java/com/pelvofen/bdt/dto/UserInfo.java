/*
 * Jackson builds the object only through the annotated constructor, which maps the JSON keys
 * username, password and newPassword to fields that have no setters, so the values stay as they
 * were read.
 */
package com.pelvofen.bdt.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user name with its current and new password, as checked by UserInfoValidator.
 */
public class UserInfo extends AbstractInfo {

    private String username;
    private String password;
    private String newPassword;

    /**
     * A key missing from the JSON leaves its field null, and nothing here checks the values.
     */
    @JsonCreator
    public UserInfo(@JsonProperty("username") String username, @JsonProperty("password") String password,
            @JsonProperty("newPassword") String newPassword) {
        this.username = username;
        this.password = password;
        this.newPassword = newPassword;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getNewPassword() {
        return newPassword;
    }
}

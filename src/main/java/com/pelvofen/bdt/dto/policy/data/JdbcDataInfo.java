/*
 * Holds the four settings used to open a JDBC connection: URL, user name, password and driver
 * class name. It is the base of the database-specific types, whose constructors pass these same
 * JSON properties straight through.
 */
package com.pelvofen.bdt.dto.policy.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class JdbcDataInfo extends AbstractDataInfo {
    private String connectionurl;
    private String username;
    private String password;
    private String driverclass;

    @JsonCreator
    public JdbcDataInfo(@JsonProperty("connectionurl") String connectionurl, @JsonProperty("username") String username,
            @JsonProperty("password") String password, @JsonProperty("driverclass") String driverclass) {
        this.connectionurl = connectionurl;
        this.username = username;
        this.password = password;
        this.driverclass = driverclass;
    }

    public String getConnectionurl() {
        return connectionurl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDriverclass() {
        return driverclass;
    }

    /**
     * The password is the only value that can be replaced after construction; the other three have
     * no setters.
     */
    public void setPassword(String password) {
        this.password = password;
    }
}

/*
 * JDBC connection settings registered under the "DB2" type. The constructor passes its four JSON
 * properties unchanged to JdbcDataInfo, which stores them.
 */
package com.pelvofen.bdt.dto.policy.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Db2DataInfo extends JdbcDataInfo {
    @JsonCreator
    public Db2DataInfo(@JsonProperty("connectionurl") String connectionurl, @JsonProperty("username") String username,
            @JsonProperty("password") String password, @JsonProperty("driverclass") String driverclass) {
        super(connectionurl, username, password, driverclass);
    }
}

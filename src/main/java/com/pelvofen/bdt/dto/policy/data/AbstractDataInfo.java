/*
 * Root of a Jackson-polymorphic hierarchy that describes a data source. When JSON is read, its
 * "@type" property picks which concrete subclass is built. When a subclass is written, its
 * registered name goes back into that property.
 */
package com.pelvofen.bdt.dto.policy.data;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({
    // Each name maps to exactly one subclass. Five names are database types built on JdbcDataInfo,
    // and two are file types built on AbstractFileInfo.
    @JsonSubTypes.Type(value = Db2DataInfo.class, name = "DB2"), @JsonSubTypes.Type(
        value = OracleDataInfo.class, name = "ORACLE"), @JsonSubTypes.Type(
            value = MySqlDataInfo.class, name = "MYSQL"), @JsonSubTypes.Type(
                value = SqlServerDataInfo.class, name = "SQL_SERVER"), @JsonSubTypes.Type(
                    value = HanaDataInfo.class, name = "HANA"), @JsonSubTypes.Type(
                        value = FileDataInfo.class, name = "CSV_FILE"), @JsonSubTypes.Type(
                            value = FixedLengthRecordFileInfo.class, name = "FIXED_LENGTH_FILE")})
public abstract class AbstractDataInfo {

}

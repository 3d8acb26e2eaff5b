/*
 * Abstract base for data-protection settings that Jackson reads polymorphically: the type property
 * picks the password variant for "password" or "PASSWORD" and DataProtectionSslConfig for
 * "user_certificate" or "USER_CERTIFICATE". No default subtype is set, so the type name must be
 * present to pick a subclass.
 */
package com.pelvofen.bdt.dto.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.pelvofen.bdt.dto.AbstractInfo;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
    @JsonSubTypes.Type(value = DataProtectionPasswordConfig.class, name = "password"),
    @JsonSubTypes.Type(value = DataProtectionPasswordConfig.class, name = "PASSWORD"),
    @JsonSubTypes.Type(value = DataProtectionSslConfig.class, name = "user_certificate"),
    @JsonSubTypes.Type(value = DataProtectionSslConfig.class, name = "USER_CERTIFICATE")
})
public abstract class DataProtectionConfig extends AbstractInfo{

}

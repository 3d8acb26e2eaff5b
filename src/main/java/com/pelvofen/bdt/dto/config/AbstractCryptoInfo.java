/*
 * Abstract base for crypto settings that Jackson reads polymorphically. A type-name property picks
 * VaeConfig for "VAE" or "vae" and JceConfig for "JCE" or "jce". JceConfig is used when the
 * property is absent.
 */
package com.pelvofen.bdt.dto.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.pelvofen.bdt.dto.AbstractInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        defaultImpl = JceConfig.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = VaeConfig.class, name = "VAE"),
    @JsonSubTypes.Type(value = VaeConfig.class, name = "vae"),
    @JsonSubTypes.Type(value = JceConfig.class, name = "JCE"),
    @JsonSubTypes.Type(value = JceConfig.class, name = "jce")
})
public abstract class AbstractCryptoInfo extends AbstractInfo{
}

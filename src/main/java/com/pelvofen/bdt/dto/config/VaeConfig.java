/*
 * Crypto settings chosen by the "VAE" or "vae" type name under AbstractCryptoInfo: a pin held as a
 * char array and a library path. The pin is written only under ConfigInfo's WithPasswordView, and
 * the library path is written under both views.
 */
package com.pelvofen.bdt.dto.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class VaeConfig extends AbstractCryptoInfo {

    private char[] pin;
    private String libPath;

    /**
     * Both values come straight from the JSON names "pin" and "libPath".
     */
    @JsonCreator
    public VaeConfig(@JsonProperty("pin") char[] pin, @JsonProperty("libPath") String libPath) {
        this.pin = pin;
        this.libPath = libPath;
    }

    /**
     * Written only under WithPasswordView, so a WithoutPasswordView serialization omits it.
     */
    @JsonView(ConfigInfo.WithPasswordView.class)
    public char[] getPin() {
        return pin;
    }

    @JsonView(ConfigInfo.WithoutPasswordView.class)
    public String getLibPath() {
        return libPath;
    }

    public void setPin(char[] pin) {
        this.pin = pin;
    }

    public void setLibPath(String libPath) {
        this.libPath = libPath;
    }

    public interface WithoutPasswordView {}
    public interface WithPasswordView extends WithoutPasswordView {}
}

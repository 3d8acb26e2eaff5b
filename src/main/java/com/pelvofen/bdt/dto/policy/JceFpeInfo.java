package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvofen.bdt.util.FpeUtil;

import javax.xml.bind.DatatypeConverter;

/**
 * contains information about JCEFPE
 */
public class JceFpeInfo extends AbstractEncryptActionConfig {

    private int cardinality;
    private String tweak;
    private byte[] iv;
    private String tweakAlgo;
    private String tweakSource;
    private boolean allowSingleCharInputs;

    /**
     * @param keyName             name of the source aes key
     * @param cardinality         cardinality used for FPE
     * @param tweak               "auto" to derive the tweak from the key name, otherwise the tweak itself
     * @param action              action to perform
     * @param tweakSource         tweak source
     * @param allowSingleCharInputs if set, allows single character inputs
     * @param iv                  initialization vector, either 32 hex characters or a plain string
     * @param tweakAlgo           hash algorithm used to determine the tweak
     */
    @JsonCreator
    public JceFpeInfo(@JsonProperty("key") String keyName, @JsonProperty("cardinality") int cardinality, @JsonProperty("tweak") String tweak,
        @JsonProperty("action") Action action, @JsonProperty("tweakSource") String tweakSource, @JsonProperty("allowSingleCharInputs") boolean allowSingleCharInputs, @JsonProperty("iv") String iv, @JsonProperty("tweakAlgo") String tweakAlgo) {
        super(action, keyName);
        this.cardinality = cardinality;

        if (tweak != null) {
            if ("auto".equalsIgnoreCase(tweak)) {
                // Any case of "auto", e.g. "AUTO", derives the tweak from a hash of the key name
                // instead of using the text itself. A null tweak leaves the field null.
                this.tweak = new String(FpeUtil.longToByteArray(FpeUtil.ullHash(keyName)));
            } else {
                this.tweak = tweak;
            }
        }

        this.tweakSource = tweakSource;
        this.allowSingleCharInputs = allowSingleCharInputs;

        // a 32 character iv is treated as hex, anything else as raw bytes
        if (iv != null) {
            // Exactly 32 characters is read as hex, giving 16 bytes. parseHexBinary throws
            // IllegalArgumentException on non-hex characters, so a 32-character plain string is
            // rejected. Other lengths, e.g. 10, become raw bytes, and a null iv stays null.
            if (iv.length() == 32) {
                this.iv = DatatypeConverter.parseHexBinary(iv);
            } else {
                this.iv = iv.getBytes();
            }
        }

        this.tweakAlgo = tweakAlgo;
    }

    public byte[] getIv() {
        return this.iv;
    }

    public String getTweakAlgo() {
        return tweakAlgo;
    }


    /**
     * Fixed to FPE whatever the configuration holds.
     */
    public Mode getMode() {
        return Mode.FPE;
    }


    public int getCardinality() {
        return this.cardinality;
    }

    public String getTweak() {
        return this.tweak;
    }

    public String getTweakSource() {
        return this.tweakSource;
    }

    public boolean isAllowSingleCharInputs() {
        return this.allowSingleCharInputs;
    }

}

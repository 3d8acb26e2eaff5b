// Stand-in for the key-manager client API's FPE parameters (com.ingrian.security.nae.FPEParameterAndFormatSpec
// and its FPEParameterAndFormatBuilder).
// How the stand-in's FPE ciphers derive the FF1 tweak from these parameters:
// - with a tweak algorithm (e.g. SHA1, SHA-256; "None" or empty means none) the tweak is the digest
//   of the tweak text's UTF-8 bytes;
// - otherwise the tweak text is read as hex, and text that is not hex is taken as its UTF-8 bytes;
//   no tweak text gives an empty tweak;
// - the IV spec is appended to the tweak unless ignoreIv is set.
package com.ingrian.security.nae;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * Parameters of the FPE ciphers: tweak, tweak algorithm, IV and alphabet.
 */
public class FPEParameterAndFormatSpec implements AlgorithmParameterSpec {

    private String tweakData;
    private final String tweakAlgorithm;
    private final IvParameterSpec ivSpec;
    private final boolean ignoreIv;
    private final FPECharset charset;

    private FPEParameterAndFormatSpec(FPEParameterAndFormatBuilder builder) {
        this.tweakData = builder.tweakData;
        this.tweakAlgorithm = builder.tweakAlgorithm;
        this.ivSpec = builder.ivSpec;
        this.ignoreIv = builder.ignoreIv;
        this.charset = builder.charset;
    }

    /**
     * Replaces the tweak text.
     */
    public void set_tweakData(String tweakData) {
        this.tweakData = tweakData;
    }

    String getTweakData() {
        return tweakData;
    }

    String getTweakAlgorithm() {
        return tweakAlgorithm;
    }

    IvParameterSpec getIvSpec() {
        return ivSpec;
    }

    boolean isIgnoreIv() {
        return ignoreIv;
    }

    FPECharset getCharset() {
        return charset;
    }

    /**
     * Builds an FPEParameterAndFormatSpec.
     */
    public static class FPEParameterAndFormatBuilder {

        private final String tweakData;
        private String tweakAlgorithm;
        private IvParameterSpec ivSpec;
        private boolean ignoreIv;
        private FPECharset charset;

        public FPEParameterAndFormatBuilder(String tweakData) {
            this.tweakData = tweakData;
        }

        public FPEParameterAndFormatBuilder set_tweakAlgorithm(String tweakAlgorithm) {
            this.tweakAlgorithm = tweakAlgorithm;
            return this;
        }

        public FPEParameterAndFormatBuilder set_spec(IvParameterSpec ivSpec) {
            this.ivSpec = ivSpec;
            return this;
        }

        public FPEParameterAndFormatBuilder setIgnoreIv(boolean ignoreIv) {
            this.ignoreIv = ignoreIv;
            return this;
        }

        public FPEParameterAndFormatBuilder set_charset(FPECharset charset) {
            this.charset = charset;
            return this;
        }

        public FPEParameterAndFormatSpec build() {
            return new FPEParameterAndFormatSpec(this);
        }
    }
}

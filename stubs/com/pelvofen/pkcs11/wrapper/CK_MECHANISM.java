/*
 * Stand-in for the PKCS#11 wrapper's CK_MECHANISM (the encryption agent's Java binding), as built by
 * com.pelvofen.bdt.vae.AesCbcPad, AesCtr, FF1 and Fpe: a mechanism type and its parameter bytes.
 */
package com.pelvofen.pkcs11.wrapper;

/**
 * A mechanism type (a CKM_* value, possibly with vendor flag bits OR-ed in) and its parameter,
 * e.g. the IV for AES or the packed FF1/FPE parameters.
 */
public class CK_MECHANISM {

    /**
     * mechanism type
     */
    public long mechanism;

    /**
     * mechanism parameter bytes, may be null
     */
    public byte[] pParameter;

    public CK_MECHANISM(long mechanism, byte[] pParameter) {
        this.mechanism = mechanism;
        this.pParameter = pParameter;
    }
}

/*
 * Stand-in for the PKCS#11 wrapper's CK_ATTRIBUTE (the encryption agent's Java binding), as used by
 * com.pelvofen.bdt.vae.VaeHelper.findKey: one attribute of a search template.
 */
package com.pelvofen.pkcs11.wrapper;

/**
 * One attribute of an object template: its type (e.g. 3 = CKA_LABEL) and its value.
 */
public class CK_ATTRIBUTE {

    /**
     * attribute type, a CKA_* constant
     */
    public long type;

    /**
     * attribute value; a label is given as a String
     */
    public Object pValue;

    public CK_ATTRIBUTE(long type, Object pValue) {
        this.type = type;
        this.pValue = pValue;
    }
}

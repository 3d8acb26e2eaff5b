package com.pelvofen.bdt.vae;

import com.pelvofen.pkcs11.wrapper.PKCS11;

/**
 * Holds the loaded PKCS#11 library and one logged-in session handle from VaeHelper.startUp.
 */
public class Vpkcs11Session {
    public PKCS11 p11;
    /**
     * the session handle for all future session
     */
    long sessionHandle;
}

/*
 * Names the cipher modes; JceFpeInfo.getMode always reports FPE.
 */
package com.pelvofen.bdt.dto.policy;

public enum Mode {
    AES_CBC_PAD, FPE, AES_CTR;
}

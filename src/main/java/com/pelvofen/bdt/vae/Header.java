package com.pelvofen.bdt.vae;

/*
    Enum for specifying the encrypted header version.
 */
public enum Header {
    /**
     * Declaration order fixes ordinal(), so new versions go at the end.
     */
    V1_5,
    V1_5_Base64,
    V2_1,
    V2_7,
    ALL
}

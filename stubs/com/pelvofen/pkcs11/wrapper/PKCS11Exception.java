/*
 * Stand-in for the PKCS#11 wrapper's PKCS11Exception (the encryption agent's Java binding): a failed
 * PKCS#11 call, carrying its CKR_* return value (com.pelvofen.bdt.vae.VaeHelper checks 112 =
 * CKR_MECHANISM_INVALID).
 */
package com.pelvofen.pkcs11.wrapper;

/**
 * Thrown by every PKCS11 call that does not return CKR_OK.
 */
public class PKCS11Exception extends Exception {

    private static final long serialVersionUID = 1L;

    // CKR_* return values used by the stand-in
    static final long CKR_ARGUMENTS_BAD = 0x07L;
    static final long CKR_ATTRIBUTE_TYPE_INVALID = 0x12L;
    static final long CKR_DATA_INVALID = 0x20L;
    static final long CKR_DATA_LEN_RANGE = 0x21L;
    static final long CKR_DEVICE_ERROR = 0x30L;
    static final long CKR_ENCRYPTED_DATA_INVALID = 0x40L;
    static final long CKR_ENCRYPTED_DATA_LEN_RANGE = 0x41L;
    static final long CKR_KEY_HANDLE_INVALID = 0x60L;
    static final long CKR_KEY_TYPE_INCONSISTENT = 0x63L;
    static final long CKR_MECHANISM_INVALID = 0x70L;
    static final long CKR_MECHANISM_PARAM_INVALID = 0x71L;
    static final long CKR_OPERATION_ACTIVE = 0x90L;
    static final long CKR_OPERATION_NOT_INITIALIZED = 0x91L;
    static final long CKR_PIN_INCORRECT = 0xA0L;
    static final long CKR_SESSION_HANDLE_INVALID = 0xB3L;
    static final long CKR_SLOT_ID_INVALID = 0x03L;
    static final long CKR_USER_ALREADY_LOGGED_IN = 0x100L;
    static final long CKR_USER_NOT_LOGGED_IN = 0x101L;
    static final long CKR_USER_TYPE_INVALID = 0x103L;
    static final long CKR_BUFFER_TOO_SMALL = 0x150L;

    private final long errorCode;

    public PKCS11Exception(long errorCode, String detail) {
        super(name(errorCode) + (detail == null ? "" : ": " + detail));
        this.errorCode = errorCode;
    }

    /**
     * @return the CKR_* value of the failed call
     */
    public long getErrorCode() {
        return errorCode;
    }

    private static String name(long code) {
        switch ((int) code) {
            case 0x07: return "CKR_ARGUMENTS_BAD";
            case 0x12: return "CKR_ATTRIBUTE_TYPE_INVALID";
            case 0x20: return "CKR_DATA_INVALID";
            case 0x21: return "CKR_DATA_LEN_RANGE";
            case 0x30: return "CKR_DEVICE_ERROR";
            case 0x40: return "CKR_ENCRYPTED_DATA_INVALID";
            case 0x41: return "CKR_ENCRYPTED_DATA_LEN_RANGE";
            case 0x60: return "CKR_KEY_HANDLE_INVALID";
            case 0x63: return "CKR_KEY_TYPE_INCONSISTENT";
            case 0x70: return "CKR_MECHANISM_INVALID";
            case 0x71: return "CKR_MECHANISM_PARAM_INVALID";
            case 0x90: return "CKR_OPERATION_ACTIVE";
            case 0x91: return "CKR_OPERATION_NOT_INITIALIZED";
            case 0xA0: return "CKR_PIN_INCORRECT";
            case 0xB3: return "CKR_SESSION_HANDLE_INVALID";
            case 0x03: return "CKR_SLOT_ID_INVALID";
            case 0x100: return "CKR_USER_ALREADY_LOGGED_IN";
            case 0x101: return "CKR_USER_NOT_LOGGED_IN";
            case 0x103: return "CKR_USER_TYPE_INVALID";
            case 0x150: return "CKR_BUFFER_TOO_SMALL";
            default: return String.format("CKR_0x%08X", code);
        }
    }
}

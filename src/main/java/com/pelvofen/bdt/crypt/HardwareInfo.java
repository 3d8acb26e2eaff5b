/*
 * Builds a machine-bound signature: the SHA-384 digest of the processor ID followed by the SHA-384
 * digest of a fixed label. The result is 96 bytes, or 48 bytes when no processor ID is reported.
 */
package com.pelvofen.bdt.crypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oshi.SystemInfo;

public class HardwareInfo {

    public static byte[] getHardwareSignature() throws NoSuchAlgorithmException {
        SystemInfo systemInfo = new SystemInfo();

        byte[] hwSig;
        MessageDigest digest = MessageDigest.getInstance("SHA-384");

        String processorId = systemInfo.getHardware().getProcessor().getProcessorID();
        byte[] processorIdDigest = new byte[0];
        if (processorId != null) {
            processorIdDigest = digest.digest(processorId.getBytes());
        }

        // digest() resets the MessageDigest, so this second digest covers the label alone.
        digest.update("PKCS11 AGENT".getBytes());
        byte[] labelDigest = digest.digest();

        hwSig = new byte[processorIdDigest.length + labelDigest.length];

        System.arraycopy(processorIdDigest, 0, hwSig, 0, processorIdDigest.length);
        System.arraycopy(labelDigest, 0, hwSig, processorIdDigest.length, labelDigest.length);

        return hwSig;
    }
}

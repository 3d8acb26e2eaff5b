package com.pelvofen.bdt.crypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oshi.SystemInfo;

public class HardwareInfo {

    /**
     * Returns 96 bytes: SHA-384 of the processor ID, then SHA-384 of the fixed label. Without a
     * processor ID, only the label's 48 bytes are returned.
     */
    public static byte[] getHardwareSignature() throws NoSuchAlgorithmException {
        SystemInfo systemInfo = new SystemInfo();

        byte[] hwSig;
        MessageDigest digest = MessageDigest.getInstance("SHA-384");

        String agentId = systemInfo.getHardware().getProcessor().getProcessorID();
        byte[] hwSig_1 = new byte[0];
        if (agentId != null) {
            hwSig_1 = digest.digest(agentId.getBytes());
        }

        digest.update("PKCS11 AGENT".getBytes());
        byte[] hwSig_2 = digest.digest();

        hwSig = new byte[hwSig_1.length + hwSig_2.length];

        System.arraycopy(hwSig_1, 0, hwSig, 0, hwSig_1.length);
        System.arraycopy(hwSig_2, 0, hwSig, hwSig_1.length, hwSig_2.length);

        return hwSig;
    }
}

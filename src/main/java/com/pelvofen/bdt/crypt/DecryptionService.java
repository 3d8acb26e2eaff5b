package com.pelvofen.bdt.crypt;

import com.pelvofen.bdt.util.CryptUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.apache.commons.lang3.StringUtils;

/**
 * Service to implement decryption of encrypted data
 */
public class DecryptionService {
    /**
     * Set once at startup by StaticInitializer. Non-empty input decrypted before then throws
     * NullPointerException.
     */
    private static KeyProvider keyProvider;

    /**
     * Method to decrypt the data provided.
     */
    public static byte[] decrypt(byte[] cipher) throws GeneralSecurityException {
        // return original value if there is nothing to decrypt.
        if (cipher == null || cipher.length <= 0) {
            return cipher;
        }
        return CryptUtil.decryptAes(keyProvider.getKey(), cipher);
    }

    /**
     * Method to decrypt the data provided.
     */
    public static String decrypt(String cipher) throws GeneralSecurityException {
        // return original value if there is nothing to decrypt.
        if (StringUtils.isEmpty(cipher)) {
            return cipher;
        }

        // The input holds one char per byte (ISO-8859-1), as encrypt(String) makes it; the returned
        // String uses the platform default charset. There is no Base64 step here, unlike the stored
        // policy passwords.
        byte[] decrypted = CryptUtil.decryptAes(keyProvider.getKey(), cipher.getBytes(StandardCharsets.ISO_8859_1));
        return new String(decrypted);
    }


    public static void setKeyProvider(KeyProvider keyProvider) {
        DecryptionService.keyProvider = keyProvider;
    }
}

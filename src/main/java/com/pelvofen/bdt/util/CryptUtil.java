package com.pelvofen.bdt.util;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers for the locally stored secrets (the private key file and the passwords in config and
 * policy files). AES/GCM with a fresh random 12-byte IV per call; the result is the IV followed by
 * the ciphertext and the 16-byte tag, as raw bytes (callers Base64 encode it themselves). A wrong
 * key or altered data fails the tag check and throws, instead of giving garbage.
 */
public class CryptUtil {

    private static final String AES = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private CryptUtil() {
    }

    /**
     * key is the raw AES key, 16, 24 or 32 bytes.
     */
    public static byte[] encryptAes(byte[] key, byte[] data) throws GeneralSecurityException {
        return encryptAes(toSecretKey(key), data);
    }

    public static byte[] decryptAes(byte[] key, byte[] data) throws GeneralSecurityException {
        return decryptAes(toSecretKey(key), data);
    }

    public static byte[] encryptAes(SecretKey key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] encrypted = cipher.doFinal(data);

        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    /**
     * data must be what encryptAes returned: the IV followed by ciphertext and tag.
     */
    public static byte[] decryptAes(SecretKey key, byte[] data) throws GeneralSecurityException {
        if (data == null || data.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
            throw new IllegalBlockSizeException("Encrypted data is too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /**
     * A missing key (KeyProvider leaves it null when the key file could not be read) becomes an
     * InvalidKeyException rather than an unchecked exception.
     */
    private static SecretKey toSecretKey(byte[] key) throws InvalidKeyException {
        if (key == null || key.length == 0) {
            throw new InvalidKeyException("No encryption key available");
        }
        return new SecretKeySpec(key, AES);
    }
}

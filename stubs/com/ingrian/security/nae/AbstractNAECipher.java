// Stand-in for the key-manager client API's bulk cipher (com.ingrian.security.nae.AbstractNAECipher).
// doFinalBulk enciphers or deciphers many values with one key; a value that fails gets a null
// result and its error message in the caller's map, the others go on.
package com.ingrian.security.nae;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Cipher for batches of values.
 */
public abstract class AbstractNAECipher {

    private int opMode;
    private Key key;
    private AlgorithmParameterSpec defaultSpec;

    /**
     * Sets mode, key and the parameters used for entries without their own. A null spec is
     * allowed when every entry brings its own.
     */
    public void init(int opMode, Key key, AlgorithmParameterSpec spec) throws InvalidKeyException {
        if (opMode != Cipher.ENCRYPT_MODE && opMode != Cipher.DECRYPT_MODE) {
            throw new IllegalArgumentException("Bulk ciphers only encrypt or decrypt, not mode " + opMode);
        }
        if (key == null) {
            throw new InvalidKeyException("No key");
        }
        this.opMode = opMode;
        this.key = key;
        this.defaultSpec = spec;
    }

    /**
     * Processes every entry of data with its own spec (specs[i]), or with the spec given to init
     * when specs[i] is null or missing. A null entry gives a null result. An entry that fails gives
     * a null result and its message in errors under its index.
     *
     * @param errors receives the per-entry errors; may be null
     */
    public byte[][] doFinalBulk(byte[][] data, AlgorithmParameterSpec[] specs, Map<Integer, String> errors) {
        if (key == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        byte[][] results = new byte[data.length][];
        int failed = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == null) {
                continue;
            }
            AlgorithmParameterSpec spec = specs != null && i < specs.length && specs[i] != null ? specs[i] : defaultSpec;
            try {
                results[i] = process(opMode, key, spec, data[i]);
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                if (errors != null) {
                    errors.put(i, message);
                }
                IngrianProvider.log().warn("Bulk entry " + i + " failed: " + message);
                failed++;
            }
        }
        IngrianProvider.log().debug("Bulk " + (opMode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " of "
                + data.length + " entries, " + failed + " failed");
        return results;
    }

    /**
     * Processes one entry.
     */
    protected abstract byte[] process(int opMode, Key key, AlgorithmParameterSpec spec, byte[] data)
            throws GeneralSecurityException;
}

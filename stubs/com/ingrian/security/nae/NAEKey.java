// Stand-in for the key-manager client API's key handle (com.ingrian.security.nae.NAEKey).
// The key comes from the session's PKCS12 key store; like a key-manager key its material is not
// exported (getEncoded gives null), only IngrianProvider's ciphers use it.
package com.ingrian.security.nae;

import javax.crypto.SecretKey;

/**
 * A named secret key of a session, usable with the IngrianProvider ciphers.
 */
public class NAEKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final SecretKey key;

    private NAEKey(String name, SecretKey key) {
        this.name = name;
        this.key = key;
    }

    /**
     * Looks the key up by name (its alias in the key store).
     *
     * @throws IllegalStateException if there is no open session
     * @throws IllegalArgumentException if the key is unknown
     */
    public static NAEKey getSecretKey(String keyName, NAESession session) {
        if (session == null) {
            throw new IllegalStateException("No NAE session to look up key " + keyName + " in");
        }
        if (keyName == null || keyName.isEmpty()) {
            throw new IllegalArgumentException("Key name is required");
        }
        SecretKey key = session.getKey(keyName);
        IngrianProvider.log().debug("Found key " + keyName + " (" + key.getAlgorithm() + ")");
        return new NAEKey(keyName, key);
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    /**
     * The key material, for the provider's ciphers.
     */
    SecretKey secretKey() {
        return key;
    }

    @Override
    public String toString() {
        return "NAEKey[" + name + ", " + key.getAlgorithm() + "]";
    }
}

// Stand-in for the key-manager client API's session (com.ingrian.security.nae.NAESession).
// Instead of logging in to a key manager, a session opens the local PKCS12 key store named by the
// property KeyStore_Path of the API's properties file (see com.ingrian.internal.config.Config),
// using the session password as the store password. A wrong password fails the session.
package com.ingrian.security.nae;

import com.ingrian.internal.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * An authenticated session that keys are looked up in.
 */
public class NAESession {

    private final String username;
    private final File keyStoreFile;
    private final KeyStore keyStore;
    private char[] password;

    private NAESession(String username, File keyStoreFile, KeyStore keyStore, char[] password) {
        this.username = username;
        this.keyStoreFile = keyStoreFile;
        this.keyStore = keyStore;
        this.password = password;
    }

    /**
     * Opens a session for the user: the key store is loaded and its integrity checked with the
     * password.
     *
     * @throws IllegalArgumentException if the user name or password is missing
     * @throws IllegalStateException if the key store cannot be found or opened with the password
     */
    public static NAESession getSession(String username, char[] password) {
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalArgumentException("NAE session: user name is required");
        }
        if (password == null) {
            throw new IllegalArgumentException("NAE session: password is required for user " + username);
        }
        File file;
        try {
            file = Config.getKeyStoreFile();
        } catch (IOException e) {
            throw new IllegalStateException("NAE session: " + e.getMessage(), e);
        }
        if (!file.isFile()) {
            throw new IllegalStateException("NAE session: key store " + file + " does not exist");
        }
        KeyStore store;
        try (InputStream in = new FileInputStream(file)) {
            store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
        } catch (Exception e) {
            throw new IllegalStateException("NAE session: cannot open key store " + file + " for user " + username
                    + ": " + e.getMessage(), e);
        }
        IngrianProvider.log().debug("NAE session opened for user " + username + " on key store " + file);
        return new NAESession(username, file, store, password.clone());
    }

    /**
     * Closes the session; keys can no longer be looked up in it.
     */
    public synchronized void closeSession() {
        if (password != null) {
            Arrays.fill(password, '\0');
            password = null;
            IngrianProvider.log().debug("NAE session closed for user " + username);
        }
    }

    /**
     * Returns the secret key stored under the alias.
     *
     * @throws IllegalStateException if the session is closed or the entry cannot be read
     * @throws IllegalArgumentException if there is no secret key under the alias
     */
    synchronized SecretKey getKey(String alias) {
        if (password == null) {
            throw new IllegalStateException("NAE session of user " + username + " is closed");
        }
        Key key;
        try {
            key = keyStore.getKey(alias, password);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new IllegalStateException("Cannot read key " + alias + " from " + keyStoreFile + ": " + e.getMessage(), e);
        }
        if (key == null) {
            throw new IllegalArgumentException("Key " + alias + " not found in " + keyStoreFile);
        }
        if (!(key instanceof SecretKey)) {
            throw new IllegalArgumentException("Key " + alias + " in " + keyStoreFile + " is not a secret key");
        }
        return (SecretKey) key;
    }
}

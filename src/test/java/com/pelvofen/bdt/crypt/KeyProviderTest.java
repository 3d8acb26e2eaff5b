package com.pelvofen.bdt.crypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The machine-bound key that stored passwords are encrypted with (conf/private, wrapped with a key
 * derived from conf/access and the hardware).
 */
public class KeyProviderTest {

    @TempDir
    Path dir;

    /** An access file without a magic entry gives no wrapping key: no key, and none written in plain. */
    @Test
    public void accessFileWithoutMagicStoresNoKey() throws Exception {
        Files.write(dir.resolve("access"), "other=1\n".getBytes());
        KeyProvider keyProvider = keyProvider();
        assertNull(keyProvider.getKey());
        assertEquals(0, Files.size(dir.resolve("private")));
    }

    /** A text encrypted with the String overload decrypts to itself with the String overload. */
    @Test
    public void stringRoundTrip() throws Exception {
        KeyProvider keyProvider = keyProvider();
        EncryptionService encryptionService = new EncryptionService();
        set(encryptionService, "keyProvider", keyProvider);
        DecryptionService.setKeyProvider(keyProvider);
        assertEquals("changeit", DecryptionService.decrypt(encryptionService.encrypt("changeit")));
    }

    /** A provider over dir/access and dir/private, initialized as at start-up. */
    private KeyProvider keyProvider() throws Exception {
        KeyProvider keyProvider = new KeyProvider();
        set(keyProvider, "path", dir.resolve("private").toString());
        set(keyProvider, "accessFilePath", dir.resolve("access").toString());
        keyProvider.initializeKey();
        return keyProvider;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}

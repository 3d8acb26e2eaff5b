/*
 * Loads or creates the 32-byte AES key used by EncryptionService and DecryptionService, keeping it
 * on disk only in encrypted, Base64-encoded form. The wrapping key is derived on each use from the
 * random magic value in the access file plus a hardware signature. Both are hashed with SHA-384,
 * reshaped into a password and salt, and stretched by PBKDF2 into a 256-bit AES key. initializeKey
 * runs once after injection, and the access file must exist before the key file can be wrapped or
 * unwrapped.
 */
package com.pelvofen.bdt.crypt;

import com.pelvofen.bdt.exception.BDTException;
import com.pelvofen.bdt.util.CryptUtil;
import com.pelvofen.bdt.util.FileUtil;
import com.pelvofen.bdt.util.MiscUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * This class encapsulates the logic to store the private key for encryption. The private key is stored
 * encrypted with a key derived from the access file's magic value and the hardware signature.
 */
@Service
public class KeyProvider {
    /**
     * Plaintext key held in memory. It stays null until initializeKey runs, and also when creating
     * or decrypting the key failed.
     */
    private byte[] key;

    /**
     * Resolved from the bdt.home system property; the file holds the wrapped key as Base64 text.
     */
    @Value("#{systemProperties['bdt.home']}/conf/private")
    private String path;

    @Value("#{systemProperties['bdt.home']}/conf/access")
    private String accessFilePath;
    private static final Logger logger = LoggerFactory.getLogger(KeyProvider.class);


    public byte[] getKey() {
        return key;
    }

    @PostConstruct
    public void initializeKey() {
        File accessFile = new File(accessFilePath);
        File keyFile = new File(path);

        // A new access file means a new magic value. Any existing key file was wrapped with a key
        // that can no longer be derived, so it is deleted.
        if (!accessFile.exists()) {
            createAccessFile(accessFile);
            // Creating access file scenario. Delete any existing keys
            boolean isDeleted = keyFile.delete();
            if (!isDeleted && keyFile.exists()) {
                logger.error("Failed to delete meta file {}", accessFilePath);
            }
        }

        // Only an IOException while reading leads to a fresh key here; a failed decryption comes
        // back from decryptKey as null.
        if (keyFile.exists()) {
            byte[] keyBytes;
            try {
                keyBytes = readKey(keyFile);
                if (keyBytes == null) {
                    throw new IOException("Error reading private key file");
                }
                byte[] encryptedKey = Base64.decodeBase64(keyBytes);
                key = decryptKey(encryptedKey);
            } catch (IOException e) {
                logger.info("Create new private encryption key");
                key = createNewKeyFile(keyFile);
            }
        } else {
            key = createNewKeyFile(keyFile);
        }
    }

    private void createAccessFile(File accessFile) {
        // Create access file
        try {
            // mkdirs returns false when the directories already exist, hence the extra exists
            // check.
            boolean rv = accessFile.getParentFile().mkdirs();
            if (!rv && !accessFile.getParentFile().exists()) {
                // If the creation of the directories didn't succeed and they don't exist
                logger.error("Failed to create parent directories for meta file {}", accessFilePath);
            } else {
                rv = accessFile.createNewFile();
                if (rv) {
                    FileUtil.setOwnerReadWriteOnlyPermissions(accessFile);
                    // Written as a properties line so readMagic can load it; the random UUID makes
                    // the derived wrapping key differ per access file.
                    String magic = "magic=" + UUID.randomUUID().toString();
                    writeToFile(accessFile, magic.getBytes());
                } else {
                    logger.error("Failed to create meta file {}", accessFilePath);
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private byte[] createNewKeyFile(File keyFile) {
        try {
            boolean rv = keyFile.getParentFile().mkdirs();
            if (rv || keyFile.getParentFile().exists()) {
                // createNewFile returns false if the file already exists, and then no key is
                // written and null is returned.
                rv = keyFile.createNewFile();
                if (rv) {
                    FileUtil.setOwnerReadWriteOnlyPermissions(keyFile);
                    byte[] key = createRandomKey();
                    // If encryptKey returns null, writeToFile throws IOException, which is caught
                    // below and ends in a null return.
                    byte[] encryptedKey = encryptKey(key);
                    writeToFile(keyFile, Base64.encodeBase64(encryptedKey));
                    // The caller gets the plaintext key; only the wrapped form goes to disk.
                    return key;
                } else {
                    logger.error("Error creating file {}", keyFile.getAbsolutePath());
                    return null;
                }
            } else {
                logger.error("Error creating parent directories for file {}", keyFile.getAbsolutePath());
                return null;
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    private byte[] readKey(File file) throws IOException {
        byte[] key;
        try (FileInputStream fis = new FileInputStream(file)) {
            key = IOUtils.toByteArray(fis);
        } catch (IOException e) {
            logger.error("Error reading key file. Password obfuscation will not work", e);
            throw e;
        }
        return key;
    }

    private byte[] encryptKey(byte[] key) {
        SecretKey secret;
        byte[] encryptedKey;
        try {
            secret = getObfsKey();
            encryptedKey = CryptUtil.encryptAes(secret, key);
        } catch (Exception e) {
            logger.error("Error encrypting key.", e);
            return null;
        }
        return encryptedKey;
    }

    private String readMagic(String accessFilePath) {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(accessFilePath)) {
            prop.load(fis);
        } catch (IOException e) {
            logger.error("Error reading access file.", e);
        }
        // This is null when the file can't be read or lacks a magic entry; getObfsKey then throws
        // BDTException.
        return prop.getProperty("magic");
    }

    private byte[] decryptKey(byte[] encryptedKey) {
        SecretKey secret;
        byte[] key;
        try {
            secret = getObfsKey();
            key = CryptUtil.decryptAes(secret, encryptedKey);
        } catch (Exception e) {
            logger.error("Error decrypting key.", e);
            return null;
        }
        return key;
    }

    private byte[] createRandomKey() {
        byte[] key = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        return key;
    }

    private void writeToFile(File file, byte[] data) throws IOException {
        // A null payload becomes an IOException, so callers handle it like a write failure.
        if (data != null) {
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bos.write(data);
            } catch (IOException e) {
                logger.error("Error writing to file {}", file.getAbsoluteFile());
                throw e;
            }
        } else {
            logger.warn("Attempt to write null to file: {}", file.getAbsolutePath());
            throw new IOException("Nothing to write to file " + file.getAbsolutePath());
        }
    }

    /**
     * Turns a digest into password characters. It hex-encodes the input, swaps and XORs the first
     * pwlen hex bytes in groups of three, then Base64-encodes the result. Example: a 48-byte input
     * gives pwlen 24 and a 96-byte hex array. With ip1 0 and ip2 8, xor is pw[0]^pw[23], the
     * groups cover indices 0 to 23, and the output has 128 characters.
     */
    private final char[] obfu_get_password(byte[] input) {
        int i;
        int ip1;
        int ip2;
        int len = 0;
        int pwlen;
        byte tmp;
        byte xor;
        byte[] s = null;
        byte[] pw = null;
        char[] ret = null;

        if (input == null) {
            return null;
        }

        len = input.length;

		/* Copy the key in reverse order. */
        s = new byte[input.length];
        pwlen = len / 2;
        System.arraycopy(input, 0, s, 0, input.length);
        for (i = 0; i < pwlen; i++) {
            tmp = s[i];
            s[i] = s[len - i - 1];
            s[len - i - 1] = tmp;
        }

        /* Getting '2 digit hex in UTF-8 code' from '4 bits in 8 bit byte' value. */
        pw = DatatypeConverter.printHexBinary(input).getBytes();
        if (pw == null) {
            return null;
        }

        // ip1 counts the hex bytes left over after whole groups of three, and it decides where the
        // XOR byte comes from; ip2 is the number of full groups.
        ip1 = pwlen % 3;
        len = pwlen - ip1;
        ip2 = pwlen / 3;

        if (ip1 == 2) {
            xor = (byte) (pw[len] ^ pw[len + 1]);
        } else if (ip1 == 1) {
            xor = pw[len];
        } else {
            xor = (byte) (pw[0] ^ pw[pwlen - 1]);
        }

		/* Exchange 0 and 2 elements. */
        for (i = 0; i < ip2; i++) {
            tmp = pw[i * 3];
            pw[i * 3] = pw[i * 3 + 2];
            pw[i * 3 + 2] = tmp;
            pw[i * 3] ^= xor;
            pw[i * 3 + 1] ^= xor;
            pw[i * 3 + 2] ^= xor;
        }

        ret = DatatypeConverter.printBase64Binary(pw).toCharArray();
        return ret;
    }

    private SecretKey getObfsKey() throws GeneralSecurityException, BDTException {
        // A different magic value or hardware signature yields a different wrapping key, and the
        // stored key then fails to decrypt.
        String magic = readMagic(accessFilePath);
        if(MiscUtil.isEmpty(magic)) {
            throw new BDTException("Error parsing access file. Please delet $BDT_HOME/conf/access file.");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-384");
        // Example: the 48-byte digest of the magic plus a 96-byte hardware signature gives 144
        // bytes, which are hashed again into the 48-byte sure_digest.
        byte[] pDigest = digest.digest(magic.getBytes());
        byte[] sure_digest;

        byte[] hw = HardwareInfo.getHardwareSignature();
        byte[] sig = new byte[pDigest.length + hw.length];
        System.arraycopy(pDigest, 0, sig, 0, pDigest.length);
        System.arraycopy(hw, 0, sig, pDigest.length, hw.length);
        sure_digest = digest.digest(sig);

        return obfuGenKeyWithHwsig(sure_digest);
    }

    private SecretKey obfuGenKeyWithHwsig(byte[] sd) throws GeneralSecurityException {
        int i = 0, k = 0;
        int SALT_LEN = 8;
        int HASH_ROUNDS = 2048;
        int AES_KEY_LEN = 256;

        char[] pw = obfu_get_password(sd);
        byte[] salt = new byte[SALT_LEN];
        // The salt is the last eight password characters in reverse order, wrapping back to the
        // end if there are fewer than eight. With 128 characters it runs from pw[127] down to
        // pw[120].
        for (i = 0, k = pw.length - 1; i < SALT_LEN; i++, k--) {
            if (k < 0) {
                k = pw.length - 1;
            }
            salt[i] = (byte) pw[k];
        }

        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA384");
        // PBKDF2 with 2048 rounds yields 256 bits, rewrapped as an AES key for CryptUtil.
        KeySpec ks = new PBEKeySpec(pw, salt, HASH_ROUNDS, AES_KEY_LEN);
        SecretKey s = f.generateSecret(ks);
        return new SecretKeySpec(s.getEncoded(), "AES");
    }
}

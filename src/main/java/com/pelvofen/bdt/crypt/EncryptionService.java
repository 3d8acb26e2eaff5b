package com.pelvofen.bdt.crypt;

import com.pelvofen.bdt.util.CryptUtil;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to implement encryption of data on the fly
 */
@Service
public class EncryptionService {

    /**
     * Uses the same KeyProvider bean that StaticInitializer gives to DecryptionService, so data
     * encrypted here decrypts there on the same host.
     */
    @Autowired
    private KeyProvider keyProvider;

    public EncryptionService() {
    }

    /**
     * Method to encrypt the data provided.
     */
    public byte[] encrypt(byte[] value) throws Exception {
        // return original value if there is nothing to encrypt.
        if (value == null || value.length <= 0) {
            return value;
        }
        return CryptUtil.encryptAes(keyProvider.getKey(), value);
    }

    /**
     * Method to encrypt the data provided.
     */
    public String encrypt(String value) throws Exception {
        // return original value if there is nothing to encrypt.
        if (StringUtils.isEmpty(value)) {
            return value;
        }

        // The raw ciphertext bytes become a String one char per byte (ISO-8859-1), so that every
        // byte survives; no Base64 encoding is applied.
        return new String(CryptUtil.encryptAes(keyProvider.getKey(), value.getBytes()), StandardCharsets.ISO_8859_1);
    }
}

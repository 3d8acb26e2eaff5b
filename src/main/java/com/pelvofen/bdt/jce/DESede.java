/*
 * Runs single values or lists of values through a Triple DES cipher from IngrianProvider, using a
 * key supplied by the caller. The constructor builds the transformation string and creates one
 * cipher that every later call shares. encrypt, decrypt and both batch methods all pass through
 * encryptDecrypt, which re-initializes that cipher with the key, plus an IV unless the mode is ECB
 * or absent. Input is decoded with the config's input encoding, and the result is re-encoded with
 * its output encoding.
 */
package com.pelvofen.bdt.jce;

import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.ByteEncoding;
import com.pelvofen.bdt.dto.policy.DESedeInfo;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.bdt.util.StringUtil;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DESede implements EncryptionAlgo {
    private static final Logger logger = LoggerFactory.getLogger(DESede.class);
    /**
     * Created once and re-initialized on every call, so each init replaces the previous call's
     * state. It stays null if the provider lookup fails.
     */
    private Cipher cipher;
    /**
     * Set when the mode is null or ECB; encryptDecrypt then calls init without an IvParameterSpec.
     */
    public boolean ivNotSupported = false;
    
    /**
     * Mode and padding are appended in their string forms. Padding is only looked at when a mode
     * is given, so a padding on its own leaves the plain DESede name. A mode printing as CBC with
     * no padding gives DESede/CBC/NoPadding.
     */
    public DESede(DESedeInfo.ModeDes mode, DESedeInfo.PaddingDes padding) {
        String desAlgo = "DESede";
        if (!MiscUtil.isEmpty(mode)) {
            desAlgo = desAlgo.concat("/" + mode);
            if (!MiscUtil.isEmpty(padding)) {
                desAlgo = desAlgo.concat("/" + padding);
            } else {
                desAlgo = desAlgo.concat("/NoPadding");
            }
        }
        if(mode == null || mode == DESedeInfo.ModeDes.ECB) {
            ivNotSupported = true;
        }

        // Lookup failures are logged and not rethrown, which leaves cipher unset.
        try {
            cipher = Cipher.getInstance(desAlgo, "IngrianProvider");
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException e) {
            logger.error("No Such Algorithm", e);
        }
    }

    /**
     * opMode picks the direction. The IV comes from the config unless param is a non-empty string.
     * The result is raw bytes for BASE2 output, or a string in the configured output encoding
     * otherwise.
     */
    public Object encryptDecrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object param, int opMode) throws Exception {
        if(MiscUtil.isEmpty(value)) {
        return value;
        }
        
        DESedeInfo desInfo = (DESedeInfo) config;
        byte[] iv = desInfo.getIv();
        // A per-record IV source overrides the config IV. It is first read as hex with length 8,
        // the DESede block size in bytes. If that parse throws IllegalArgumentException, the
        // string's characters are taken as IV bytes instead.
        if(StringUtils.isNotEmpty((String)param)) {
            try {
                iv = MiscUtil.parseHexBinary((String)param, 8);
            } catch(IllegalArgumentException e) {
                logger.warn("failed to parse iv source value {}. It will be treated as ascii string",param);
                iv = MiscUtil.getBytes((String)param, 8);
            }
        }
        
        byte[] actualBytes;
        if (value instanceof byte[]) {
            actualBytes = MiscUtil.parseBytes((byte[]) value, desInfo.getInputEncoding());
        } else {
            actualBytes = MiscUtil.getBytes((String) value, desInfo.getInputEncoding());
        }
        
        if (opMode == Cipher.ENCRYPT_MODE) {

            if (!ivNotSupported) {
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
        } else {

            if(!ivNotSupported) {
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
        }
        

        byte[] encryptDecryptedText = cipher.doFinal(actualBytes);
        Object encryptDecrypt = null;
        if (desInfo.getOutputEncoding() == ByteEncoding.BASE2) {
            encryptDecrypt = encryptDecryptedText;
        } else {
            encryptDecrypt = MiscUtil.getString(encryptDecryptedText, desInfo.getOutputEncoding());
        }
        return encryptDecrypt;
    }

    @Override
    public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object param) throws Exception {
        return encryptDecrypt(value, config, session, key, param, Cipher.ENCRYPT_MODE);
    }


    @Override
    public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object param) throws Exception {
        return encryptDecrypt(value, config, session, key, param, Cipher.DECRYPT_MODE);

    }

    @Override
    public List<Object> encryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> param) throws Exception {
        return process(fields, Cipher.ENCRYPT_MODE, config, session, keyID,param);
    }

    @Override
    public List<Object> decryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID,List<Object> param) throws Exception {
        return process(fields, Cipher.DECRYPT_MODE, config, session, keyID,param);
    }

    /**
     * Returns one entry per field, in the same order. A field that throws gets null in its slot,
     * so positions still line up. A non-empty source list supplies the IV value for the field at
     * the same index.
     */
    public List<Object> process(List<Object> fields, int opMode, AbstractActionConfig config, NAESession session, NAEKey keyID,List<Object> source) throws Exception {
        try {
            boolean hasSource = source!=null && source.size() != 0;
            List<Object> encryptDecryptFields = new ArrayList<>();
            for (int i = 0; i < fields.size(); i++) {
                // With hex literals enabled, string ciphertext has its prefix removed before
                // decryption. This writes back into the caller's fields list.
                if ((StringUtil.enableHexLiteral) && (opMode == Cipher.DECRYPT_MODE) && fields.get(i) != null && !(fields.get(i) instanceof byte[])) {
                    fields.set(i, StringUtil.removePrefix(fields.get(i).toString()));
                }
                try {
                    Object field = fields.get(i);
                    Object param = null;
                    // A source list shorter than fields throws here, inside the per-record try, so
                    // only that record becomes null.
                    if(hasSource)param = source.get(i);
                    Object data = encryptDecrypt(field, config, session, keyID, param, opMode);
                    encryptDecryptFields.add(data);

                    // Each iteration adds exactly one entry, so index i is the entry just added.
                    // On encrypt it is replaced by its x'...' wrapped form.
                    if ((StringUtil.enableHexLiteral) && (opMode == Cipher.ENCRYPT_MODE) && ObjectUtils.isNotEmpty(field)) {
                        encryptDecryptFields.set(i, "x'" + encryptDecryptFields.get(i) + "'");
                    }
                } catch (Exception e) {
                    encryptDecryptFields.add(null);
                    logger.error("Error: " + e.getMessage(), e);
                }
            }
            return encryptDecryptFields;
        } catch (Exception e) {
            // Errors outside a single record, such as a null fields list, are logged and rethrown.
            logger.error(e.getMessage(), e);
            throw e;
        }

    }

    /**
     * Builds the same transformation string as the constructor, but from the mode and padding held
     * in a DESedeInfo config.
     */
    private String getAlgorithmName(AbstractActionConfig config) {
        DESedeInfo.ModeDes mode = ((DESedeInfo) config).getMode();
        DESedeInfo.PaddingDes padding = ((DESedeInfo) config).getPadding();
        String desAlgo = "DESede";
        if (!MiscUtil.isEmpty(mode)) {
            desAlgo = desAlgo.concat("/" + mode);
            if (!MiscUtil.isEmpty(padding)) {
                desAlgo = desAlgo.concat("/" + padding);
            } else {
                desAlgo = desAlgo.concat("/NoPadding");
            }
        }

        return desAlgo;
    }

    @Override
    public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivparam, Object tweakparam)
            throws Exception {
        return null;
    }

    @Override
    public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivparam, Object tweakparam)
            throws Exception {
        return null;
    }

    @Override
    public List<Object> encryptBatch(List<Object> value, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> ivSource, List<Object> tweakSource) throws Exception {
        return null;
    }

    @Override
    public List<Object> decryptBatch(List<Object> value, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> ivSource, List<Object> tweakSource) throws Exception {
        return null;
    }

}

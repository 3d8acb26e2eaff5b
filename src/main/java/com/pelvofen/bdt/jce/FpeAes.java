/*
 * Format-preserving encryption and decryption of string fields with the "FPE/AES/UNICODE"
 * transformation from "IngrianProvider". Each value can take its own IV and tweak from the caller
 * or fall back to the policy's configured ones. The single-value process method follows the same
 * pipeline as the FF3 class: prefix and version-header stripping, charset filtering, kept edge
 * characters, the cipher call, then reassembly. The batch methods call encrypt/decrypt per record
 * with positional IV and tweak sources, and the overloads without separate IV and tweak sources
 * return null. One cipher instance is re-initialised by each call.
 */
package com.pelvofen.bdt.jce;

import com.ingrian.security.nae.FPECharset;
import com.ingrian.security.nae.FPEParameterAndFormatSpec;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;
import com.pelvofen.bdt.config.CharacterSetService;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.AbstractEncryptActionConfig;
import com.pelvofen.bdt.dto.policy.FpeAesInfo;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.bdt.util.PolicyUtil;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.util.VbtException;
import com.pelvofen.bdt.vae.VaeHelper;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FpeAes implements EncryptionAlgo {

    /**
     * Applied only to unversioned policies that allow single-character inputs: remaining data
     * shorter than 4 characters, such as 3, is returned unciphered.
     */
    private static int FPE_MIN_REQUIRED_LENGTH = 4;
    private static final String FPE_AES_UNICODE = "FPE/AES/UNICODE";

    private static final Logger logger = LoggerFactory.getLogger(FpeAes.class);

    private Cipher cipher = null;

    /**
     * Holds the transformation name; it is only read through toString when the cipher is created.
     */
    private static StringBuilder ALGORITHM_NAME;

    static {
        ALGORITHM_NAME = new StringBuilder(FPE_AES_UNICODE);
    }

    /**
     * The config argument is not read; a failed cipher lookup is only logged, leaving the cipher
     * field null.
     */
    public FpeAes(final AbstractEncryptActionConfig config) {
        try {
            cipher = Cipher.getInstance(ALGORITHM_NAME.toString(), "IngrianProvider");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    public String process(String value, AbstractActionConfig config, final NAESession session, final NAEKey key, Object ivParam,
    Object tweakParam, boolean encrypt) throws Exception {

        if(StringUtil.enableHexLiteral && !encrypt) {
            value = StringUtil.removePrefix(value);
        }
        if(MiscUtil.isEmpty(value)) {
            return value;
        }

        final FpeAesInfo fpeConfig = (FpeAesInfo)config;
        
        int version = fpeConfig.getVersion();
        if(version > 0 && !encrypt) {
            if(value.length() < 6) {
                throw new VbtException("Data to decrypt does not contain policy version header.");
            }

            String hexVersion = value.substring(0, 6);
            if(version != PolicyUtil.decodePolicyVersionInHexToInteger(hexVersion)) {
                throw new VbtException("Cipher text version header doesnot match to policy version for this record.");
            }
            value = value.substring(6);
        }

        if (StringUtils.isEmpty(value)) {
            throw new VbtException("Not enough input characters left to encrypt.");
        }

        String plaintext = VaeHelper.removeNonCharsetChars(value, CharacterSetService.getCharset(fpeConfig.getCharacterSet()));
        int keepleft = fpeConfig.getKeepleft();
        int keepright = fpeConfig.getKeepright();

        String data = VaeHelper.trimLeftRightChars(plaintext, keepleft, keepright);
        if (version == 0 && fpeConfig.isAllowSingleCharInputs()) {
            if (data.length() < FPE_MIN_REQUIRED_LENGTH) {
                //doesnt meet min length requirement. so no encryption/decryption will be done
                return value;
            }
        } else if (StringUtils.isEmpty(data)) {
            throw new VbtException("Not enough input characters left to encrypt.");
        }

        // The tweak string and tweak algorithm come from the policy. A non-empty tweakParam
        // replaces the tweak as given, with no hex parsing or re-encoding as in the FF3 class.
        String tweak = fpeConfig.getTweakFPEAES();
        String tweakAlgo = fpeConfig.getTweakAlgo();
        if (StringUtils.isNotEmpty((String)tweakParam)) {
            tweak = (String) tweakParam; 
        }

        String encryptedText = null;
        final byte[] plainBytes = data.getBytes("UTF-8");

        // IV precedence is the per-record ivParam, then the policy IV, then the empty string, so
        // that hex2ByteArray is never handed null from here.
        String iv = fpeConfig.getIv();
        if (StringUtils.isNotEmpty((String)ivParam)) {
            iv = (String)ivParam;
        }
        if (StringUtils.isEmpty(iv)) {
            iv = StringUtils.EMPTY;
        }

        byte[] ivByte = IngrianProvider.hex2ByteArray(iv);
        // A null result from hex conversion is treated as malformed IV text and fails this record.
        if (ivByte == null) {
            logger.error("Invalid IV");
            throw new VbtException("Invalid IV");
        }

        IvParameterSpec ivSpec = new IvParameterSpec(ivByte);
        FPEParameterAndFormatSpec spec = null;
        
        FPECharset charset = new FPECharset(CharacterSetService.getCharset(fpeConfig.getCharacterSet()));
        spec = new FPEParameterAndFormatSpec.FPEParameterAndFormatBuilder(tweak).set_tweakAlgorithm(tweakAlgo)
            .set_spec(ivSpec).setIgnoreIv(true).set_charset(charset).build();

        if (encrypt) {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
        }

        byte[] encryptedData = cipher.doFinal(plainBytes);
        encryptedText = new String(encryptedData, "UTF-8");
        encryptedText = VaeHelper.putLeftRightChars(plaintext, encryptedText, keepleft, keepright);
        encryptedText = VaeHelper.putNonCharsetChars(value, encryptedText, CharacterSetService.getCharset(fpeConfig.getCharacterSet()));
        // The version header is added only on encryption, matching the check-and-strip done when
        // decrypting versioned data.
        if(version > 0 && encrypt) {
            String versionHeader = PolicyUtil.getPolicyVersionInHex(version);
            return (versionHeader + encryptedText);
        }

        return encryptedText;
    }

    @Override
    public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object ivParam,
            Object tweakParam) throws Exception {
        return process((String) value, config, session, key, ivParam, tweakParam, true);
    }

    @Override
    public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object ivParam,
            Object tweakParam) throws Exception {
        return process((String) value, config, session, key, ivParam, tweakParam, false);
    }

    /**
     * IV and tweak sources are read by position outside the try, so a non-null list shorter than
     * fields aborts the batch. A failing record becomes null at its index, and non-empty results
     * are wrapped as x'...' when hex literals are enabled, which process strips again on
     * decryption.
     */
    @Override
    public List<Object> encryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> ivParam,
            List<Object> tweakParam) throws Exception {
        
        List<Object> result = new ArrayList<Object>();
        int i = 0; 
        for(Object value : fields) {
            Object ivParamValue = null;
            Object tweakParamValue = null;

            if(ivParam != null)
                ivParamValue = ivParam.get(i);
            if(tweakParam != null)
                tweakParamValue = tweakParam.get(i);
            try {
                Object cipher = encrypt(value, config, session, keyID, ivParamValue, tweakParamValue);
                if(StringUtil.enableHexLiteral && !MiscUtil.isEmpty(value)) {
                    result.add("x'" + cipher + "'");
                } else {
                    result.add(cipher);
                }
            } catch (Exception e) {
                logger.error("Failed to process a few records, see bad record file for more details");
                logger.error(e.getMessage(), e);
                result.add(null);
            }
            i++;
        }
        return result;
    }

    /**
     * Same positional IV and tweak lookup as encryptBatch, with no hex-literal wrapping of
     * results; a failed record yields null.
     */
    @Override
    public List<Object> decryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> ivParam,
            List<Object> tweakParam) throws Exception {
        
        List<Object> result = new ArrayList<Object>();
        int i = 0; 
        for(Object value : fields) {
            Object ivParamValue = null;
            Object tweakParamValue = null;
            if(ivParam != null)
                ivParamValue = ivParam.get(i);
            if(tweakParam != null)
                tweakParamValue = tweakParam.get(i);
            try {
                Object decrypted = decrypt(value, config, session, keyID, ivParamValue, tweakParamValue);
                result.add(decrypted);
            } catch (Exception e) {
                logger.error("Failed to process a few records, see bad record file for more details");
                logger.error(e.getMessage(), e);
                result.add(null);
            }
            i++;
        }
        return result;
    }


    @Override
    public List<Object> encryptBatch(List<Object> value, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> source)
            throws Exception {
        // will not use this function in Fpe
        return null;
    }


    @Override
    public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object param) throws Exception {
        // will not use this function in Fpe
        return null;
    }


    @Override
    public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object param) throws Exception {
        // will not use this function in Fpe
        return null;
    }


    @Override
    public List<Object> decryptBatch(List<Object> value, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> source)
            throws Exception {
        // will not use this function in Fpe
        return null;
    }
}

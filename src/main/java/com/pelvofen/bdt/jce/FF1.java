/*
 * Performs format-preserving encryption with the provider's FPE/FF1/UNICODE cipher. Single values
 * and both list methods go through process(String, ...). It strips any hex-literal prefix, checks
 * and removes a policy version header on decrypt, and uses VaeHelper to drop characters outside
 * the charset and trim by keepleft and keepright. It then enciphers the rest with a tweak,
 * restores what was removed, and prepends the version header on encrypt. process(byte[][], ...)
 * instead builds a bulk cipher on each call.
 */
package com.pelvofen.bdt.jce;

import com.ingrian.security.nae.AbstractNAECipher;
import com.ingrian.security.nae.FPECharset;
import com.ingrian.security.nae.FPEParameterAndFormatSpec;
import com.ingrian.security.nae.NAECipher;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;
import com.pelvofen.bdt.config.CharacterSetService;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.FF1Info;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.bdt.util.PolicyUtil;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.util.VbtException;
import com.pelvofen.bdt.vae.VaeHelper;

import java.nio.charset.StandardCharsets;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FF1 implements EncryptionAlgo {
    private static final Logger logger = LoggerFactory.getLogger(FF1.class);
    /**
     * Minimum data length for unversioned policies that allow single-character inputs; shorter
     * data is returned unchanged.
     */
    private static final int FPE_MIN_REQUIRED_LENGTH = 2;

    public FF1() {
        try {
            cipher = Cipher.getInstance(ALGORITHM_NAME, "IngrianProvider");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Field initializers run before the constructor body, so this null does not undo the instance
     * the constructor creates. Every process(String, ...) call shares this field.
     */
    private Cipher cipher = null;


    private static final String ALGORITHM_NAME = "FPE/FF1/UNICODE";
    
    @Override
    public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object param) throws Exception {
        return process((String) value, config, session, key,param, true);
    }


    @Override
    public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object param) throws Exception {
        return process((String) value, config, session, key, param, false);
    }    


    /**
     * Results line up with fields by index, and a record that throws yields null. param, when
     * non-null, is read by that index outside the try, so a shorter param list fails the whole
     * batch.
     */
    @Override
    public List<Object> encryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> param) throws Exception {
        List<Object> result = new ArrayList<>();
        int i=0;
        for(Object value: fields) {
            Object paramValue = null;
            if(param!=null)paramValue=param.get(i); 
            try {
                Object cipher = this.encrypt(value, config, session, keyID, paramValue);
                // Only non-empty values are wrapped as x'...'; empty values pass through as
                // returned.
                if( (StringUtil.enableHexLiteral) && !MiscUtil.isEmpty(value) ) {
                    result.add("x'"+cipher+ "'");
                }else {
                    result.add(cipher);
                }
            } catch(Exception e) {
                logger.error("Failed to process a few records, see bad record file for more details");
                logger.error(e.getMessage(),e);
                result.add(null);
            }
            i++;
        }
        return result;
    }


    @Override
    public List<Object> decryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> param) throws Exception {
        List<Object> result = new ArrayList<>();
        int i=0;
        for(Object value: fields) {
            Object paramValue = null;
            if(param!=null)paramValue=param.get(i); 
            try {
                // No unwrapping happens here, because process removes the hex-literal prefix
                // itself when decrypting.
                Object decrypted = this.decrypt(value, config, session, keyID,paramValue);
                result.add(decrypted);
            } catch(Exception e) {
                logger.error("Failed to process a few records, see bad record file for more details");
                logger.error(e.getMessage(),e);
                result.add(null);
            }
            i++;
        }
        return result;
    }

    /**
     * Initializes one bulk cipher with a default spec built from the config tweak and charset.
     * doFinalBulk then gets a spec array that parallels fields. Non-empty param entries become
     * that record's tweak data, and empty ones get the default spec. If param is null or empty,
     * every array entry stays null. Byte results come back as UTF-8 strings.
     */
    public List<String> process(byte[][] fields, int opMode, AbstractActionConfig config, NAESession session, NAEKey keyID,List<String> param) throws Exception {
        String provider = "IngrianProvider";
        FF1Info info = (FF1Info) config;
        AbstractNAECipher cipher = NAECipher.getInstanceForBulkData(ALGORITHM_NAME, provider);
        try {
            AlgorithmParameterSpec[] algoSpec = new AlgorithmParameterSpec[fields.length];
            FPECharset charset = new FPECharset(CharacterSetService.getCharset(info.getCharacterSet()));
            String tweak = info.getTweak() == null ? null : DatatypeConverter.printHexBinary(info.getTweak());
            FPEParameterAndFormatSpec defaultSpec = new FPEParameterAndFormatSpec.FPEParameterAndFormatBuilder(tweak).set_charset(charset).build();

            if(param!=null && param.size()>0) {
                for(int i=0;i<param.size();i++) {
                    if(StringUtils.isNotEmpty(param.get(i))) {
                        // each record needs its own spec so that its tweak is not overwritten
                        FPEParameterAndFormatSpec spec = new FPEParameterAndFormatSpec.FPEParameterAndFormatBuilder(tweak)
                                .set_charset(charset)
                                .build();
                        spec.set_tweakData(param.get(i));
                        algoSpec[i] = spec;
                    }
                    else {
                        algoSpec[i] = defaultSpec;
                    }
                }
            }
            Map<Integer, String> errmap = new HashMap<>();
            cipher.init(opMode, keyID, defaultSpec);
            byte[][] encryptedData = cipher.doFinalBulk(fields,algoSpec, errmap);
            return StringUtil.convertToList(encryptedData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } 

    }
    
    public String process(String value, AbstractActionConfig config, NAESession session, NAEKey key, Object param, boolean encrypt) throws Exception {
        // Strips the hex-literal prefix that encryptBatch adds, before any other check.
        if ((StringUtil.enableHexLiteral) && (!encrypt)) {
            value = StringUtil.removePrefix(value);
        }
        if(MiscUtil.isEmpty(value)) {
            return value;
        }
        FF1Info fpeConfig = (FF1Info) config;
        // version 0 indicates absence of a version value.
        int version = fpeConfig.getVersion();

        // if version > 0 , then policy is versioned
        if (version > 0 && !encrypt) {
            // Versioned ciphertext starts with a six-character header. For example, a 10-character
            // value leaves 4 characters once the header is checked and cut off.
            if (value.length() < 6) {
                throw new VbtException("Data to decrypt does not contain policy version header.");
            }
            // extract the policy version value
            String hexVersion = value.substring(0, 6);
            if (version != PolicyUtil.decodePolicyVersionInHexToInteger(hexVersion)) {
                throw new VbtException("Cipher text version header doesnot match to policy version for this record.");
            }
            value = value.substring(6);
        }
        
        if (StringUtils.isEmpty(value)) {
            throw new VbtException("Not enough input characters left to encrypt.");
        }
        // strip characters outside the configured charset
        String plaintext = VaeHelper.removeNonCharsetChars(value, CharacterSetService.getCharset(fpeConfig.getCharacterSet()));
        int keepleft = fpeConfig.getKeepleft();
        int keepright = fpeConfig.getKeepright();
        
        String data = VaeHelper.trimLeftRightChars(plaintext, keepleft, keepright);
        // Only unversioned policies with allowSingleCharInputs let short data through. In that
        // case, data under 2 characters returns value whole, including kept and non-charset
        // characters. For example, data of just 7 comes back as given. Every other case needs at
        // least one character to encipher.
        if (version == 0 && fpeConfig.isAllowSingleCharInputs()) {
            if (data.length() < FPE_MIN_REQUIRED_LENGTH) {
                return value;
            }
        } else {
            if (StringUtils.isEmpty(data)) {
                throw new VbtException("Not enough input characters left to encrypt.");
            }
        }

        String tweak = fpeConfig.getTweak() == null ? null : DatatypeConverter.printHexBinary(fpeConfig.getTweak());
        // if a tweak source value is given, use it
        if(StringUtils.isNotEmpty((String)param)) {
            // The config tweak is uppercase hex. A non-empty param that parses as hex replaces it
            // as written. Otherwise the param's UTF-8 bytes are hex-encoded, so xy, once rejected
            // as hex, becomes 7879.
            try {
                MiscUtil.parseHexBinary((String)param);
                tweak = (String)param;
            } catch(IllegalArgumentException e) {
                logger.warn("failed to parse tweak source hex value {}. It will be treated as ascii string",param);
                tweak = DatatypeConverter.printHexBinary(((String)param).getBytes("UTF-8"));
            }
        }

        byte[] encryptedText;
        String encrypted = null;
        byte[] plainBytes = data.getBytes("UTF-8");
        FPECharset charset = new FPECharset(CharacterSetService.getCharset(fpeConfig.getCharacterSet()));
        // A fresh spec on each call, with the shared cipher re-initialized, means no tweak carries
        // over between values.
        FPEParameterAndFormatSpec spec = new FPEParameterAndFormatSpec.FPEParameterAndFormatBuilder(tweak).set_charset(charset).build();
        if (encrypt) {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
        }
        encryptedText = cipher.doFinal(plainBytes);

        encrypted = new String(encryptedText, "UTF-8");
        // Restoration runs in reverse order of removal: first the kept characters against
        // plaintext, then the non-charset characters against the original value.
        encrypted = VaeHelper.putLeftRightChars(plaintext, encrypted, keepleft, keepright);

        encrypted = VaeHelper.putNonCharsetChars(value, encrypted, CharacterSetService.getCharset(fpeConfig.getCharacterSet()));
        // append policy version hex value for the encrypted value
        if (version > 0 && encrypt) {
            // Only encryption adds the header, which matches the check and strip done on decrypt
            // for the same version.
            String versionHeader = PolicyUtil.getPolicyVersionInHex(version);

            return versionHeader + encrypted;
        }

        return encrypted;
    }

    @Override
    public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivparam, Object tweakparam) throws Exception {
        return null;
    }


    @Override
    public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivparam, Object tweakparam) throws Exception {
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

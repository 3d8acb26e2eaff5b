/*
 * Format-preserving encryption and decryption of string fields, using an FF3 Unicode cipher from
 * the "IngrianProvider" JCE provider. The single-value process method does the work in a fixed
 * order. It strips an optional hex-literal prefix and a policy version header, drops characters
 * outside the configured character set, and leaves the keepleft/keepright characters in the clear.
 * It ciphers the rest, then rebuilds the output in reverse order. The batch methods call
 * encrypt/decrypt once per record, while the list-based process overload hands every record to a
 * bulk cipher in one call. The cipher field is shared by all single-value calls on an instance and
 * re-initialised by each of them.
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
import com.pelvofen.bdt.dto.policy.ByteEncoding;
import com.pelvofen.bdt.dto.policy.FPEMode;
import com.pelvofen.bdt.dto.policy.FpeInfo;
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

public class Fpe implements EncryptionAlgo {

    /**
     * Only exposed through getMode/setMode; none of the processing methods in this class read it.
     */
    private FPEMode mode = FPEMode.ASCII;

    // minimum number of characters to encrypt when single char inputs are allowed
    private static final int FPE_MIN_REQUIRED_LENGTH = 2;

    private static final Logger logger = LoggerFactory.getLogger(Fpe.class);

    /**
     * If the provider lookup in the constructor throws, the error is only logged and this stays
     * null, so later single-value calls fail at init.
     */
    private Cipher cipher = null;
    
    private static final String ALGORITHM_NAME = "FPE/FF3/UNICODE";
    public static String getAlgorithmName() {
        return ALGORITHM_NAME;
    }

    public Fpe() {
        try {
            cipher = Cipher.getInstance(ALGORITHM_NAME, "IngrianProvider");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public FPEMode getMode() {
        return mode;
    }

    public void setMode(final FPEMode mode) {
        this.mode = mode;
    }

    /**
     * Returns the ciphered or deciphered text with its non-charset characters and kept edge
     * characters back in place; param, when non-empty, overrides the configured tweak for this one
     * value.
     */
    public String process(String value, AbstractActionConfig config, NAESession session, NAEKey key, Object param,
            boolean encrypt) throws Exception {
        
        // Only decryption strips the prefix, because encryptBatch wraps its non-empty results as
        // x'...' when hex literals are enabled.
        if(StringUtil.enableHexLiteral && !encrypt) {
            value = StringUtil.removePrefix(value);
        }
        // An empty value is returned unchanged before any config checks, so it never reaches the
        // version-header or length checks.
        if(MiscUtil.isEmpty(value)) {
            return value;
        }

        final FpeInfo fpeConfig = (FpeInfo)config;
        String encrypted = value;

        int version = fpeConfig.getVersion();
        // Versioned policies prefix ciphertext with a six-character version header; decryption
        // requires it, checks it against the policy version and removes it before further
        // processing.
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

        // Input that was only a version header, for example exactly six characters, leaves nothing
        // to decrypt and is rejected here.
        if (StringUtils.isEmpty(value)) {
            throw new VbtException("Not enough input characters left to encrypt.");
        }
        
        // The original value is kept unchanged because putNonCharsetChars needs it later to
        // restore the removed characters.
        String plaintext = VaeHelper.removeNonCharsetChars(value, CharacterSetService.getCharset(fpeConfig.getCharacterSet()));
        int keepleft = fpeConfig.getKeepleft();
        int keepright = fpeConfig.getKeepright();

        String data = VaeHelper.trimLeftRightChars(plaintext, keepleft, keepright);
        // The short-input bypass applies only to unversioned policies: with allowSingleCharInputs,
        // 1 remaining character returns the value unciphered, while 2 go on to the cipher.
        // Versioned policies only reject empty data.
        if (version == 0 && fpeConfig.isAllowSingleCharInputs()) {
            if (data.length() < FPE_MIN_REQUIRED_LENGTH) {
                //doesnt meet min length requirement. so no encryption/decryption will be done
                return value;
            }
        } else if (StringUtils.isEmpty(data)) {
            throw new VbtException("Not enough input characters left to encrypt.");
        }
        // The configured tweak bytes become an uppercase hex string, or null when none is
        // configured.
        String tweak = fpeConfig.getTweak() == null ? null
                : DatatypeConverter.printHexBinary(fpeConfig.getTweak());

        // A per-record tweak source is read as hex first; if that throws IllegalArgumentException,
        // its characters are used as bytes instead. Both paths pass 8 to the helper and re-encode
        // the result as hex.
        if (StringUtils.isNotEmpty((String)param)) {
            try {
                tweak = DatatypeConverter
                        .printHexBinary(MiscUtil.parseHexBinary((String)param, 8));
            } catch (IllegalArgumentException e) {
                logger.warn("failed to parse tweak source hex value {}. It will be treated as ascii string", param);
                tweak = DatatypeConverter.printHexBinary(MiscUtil.getBytes((String)param, 8));
            }
        }


        final byte[] plainBytes = data.getBytes("UTF-8");
        FPECharset charset = new FPECharset(CharacterSetService.getCharset(fpeConfig.getCharacterSet()));
        FPEParameterAndFormatSpec spec = new FPEParameterAndFormatSpec.FPEParameterAndFormatBuilder(tweak)
            .set_charset(charset).build();

        // Re-initialising on every call is what lets the tweak and charset vary per record on the
        // shared cipher.
        if (encrypt) {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
        }

        byte[] encryptedText = cipher.doFinal(plainBytes);
        encrypted = new String(encryptedText, "UTF-8");
        // Reassembly undoes the earlier steps in reverse: kept edge characters are restored
        // against the charset-filtered text first, then non-charset characters against the
        // original value.
        encrypted = VaeHelper.putLeftRightChars(plaintext, encrypted, keepleft, keepright);
        encrypted = VaeHelper.putNonCharsetChars(value, encrypted, CharacterSetService.getCharset(fpeConfig.getCharacterSet()));
        // The header is added only when encrypting, which mirrors the check-and-strip done on
        // decryption.
        if(version > 0 && encrypt) {
            String versionHeader = PolicyUtil.getPolicyVersionInHex(version);
            return (versionHeader + encrypted);
        }

        return encrypted;
    }

    @Override
    public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object param)
            throws Exception {
        return process((String)value, config, session, key, param, true);
    }

    @Override
    public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object param)
            throws Exception {
        return process((String)value, config, session, key, param, false);
    }

    @Override
    public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivParam,
            Object tweakParam) throws Exception {
        // no use for this API in FPE
        return null;
    }

    @Override
    public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivParam,
            Object tweakParam) throws Exception {
        // no use for this API in FPE
        return null;
    }

    /**
     * Tweak sources are read by position alongside fields, so a non-null param list shorter than
     * fields throws outside the try and aborts the whole batch. A failing record instead becomes
     * null at its own index, so the result keeps the input's order and length.
     */
    @Override
    public List<Object> encryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> param)
            throws Exception {
        
        List<Object> result = new ArrayList<Object>();
        int i = 0; 
        for(Object value : fields) {
            Object paramValue = null;
            if(param != null) {
                paramValue = param.get(i);
            }
            try {
                Object cipher = encrypt(value, config, session, keyID, paramValue);
                // Empty inputs are not wrapped, so they come back in the same form they went in.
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
     * Same per-record loop as encryptBatch, without hex-literal wrapping; a failed record yields
     * null at its index.
     */
    @Override
    public List<Object> decryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> param)
            throws Exception {
        
        List<Object> result = new ArrayList<Object>();
        int i = 0; 
        for(Object value : fields) {
            Object paramValue = null;
            if(param != null) {
                paramValue = param.get(i);
            }
            try {
                Object decrypted = decrypt(value, config, session, keyID, paramValue);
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
    public List<Object> encryptBatch(List<Object> value, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> ivSource,
            List<Object> tweakSource) throws Exception {
        // no use for this API in FPE
        return null;
    }

    @Override
    public List<Object> decryptBatch(List<Object> value, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> ivSource,
            List<Object> tweakSource) throws Exception {
        // no use for this API in FPE
        return null;
    }

    /**
     * Bulk variant where opMode is a Cipher mode constant. Unlike the single-value path, it does
     * no prefix, version-header, charset-filtering or kept-edge handling, and converts the raw
     * UTF-8 bytes of each field directly.
     */
    public List<String> process(List<String> fields, int opMode, AbstractActionConfig config,
            NAESession session, NAEKey keyID, List<String> param) throws Exception {

        String provider = "IngrianProvider";
        FpeInfo info = (FpeInfo)config;

        AbstractNAECipher cipher = NAECipher.getInstanceForBulkData(ALGORITHM_NAME, provider);
        byte[][] values = StringUtil.convertToByteArray(fields, ByteEncoding.UTF8);
        try {
        
            // One spec slot per record. Slots stay null when param is null or empty, and beyond
            // param's size when param is shorter than fields; a param list longer than fields
            // overflows this array.
            AlgorithmParameterSpec algoSpec[] = new AlgorithmParameterSpec[values.length];

            FPECharset charset = new FPECharset(CharacterSetService.getCharset(info.getCharacterSet()));
            String tweak = info.getTweak() == null ? null
                    : DatatypeConverter.printHexBinary(info.getTweak());
            FPEParameterAndFormatSpec defaultSpec = new FPEParameterAndFormatSpec.FPEParameterAndFormatBuilder(tweak)
                .set_charset(charset).build();

            
            if(param != null && param.size() > 0) {
                for(int i =0; i < param.size(); i++) {
                    // Here a tweak source that is not valid hex is not given the ASCII fallback,
                    // so its exception propagates and is rethrown below.
                    if (StringUtils.isNotEmpty(param.get(i))) {
                        // each record gets its own spec, since the tweak is set on it
                        FPEParameterAndFormatSpec spec = new FPEParameterAndFormatSpec.FPEParameterAndFormatBuilder(tweak)
                            .set_charset(charset).build();
                        spec.set_tweakData(DatatypeConverter
                            .printHexBinary(MiscUtil.parseHexBinary(param.get(i), 8)));
                        algoSpec[i] = spec;  
                    } else {
                        algoSpec[i] = defaultSpec;
                    }
                }
            }

            Map<Integer, String> errmap = new HashMap<Integer, String>();
            // The cipher is initialised with the default spec, and the per-record specs are passed
            // separately to doFinalBulk.
            cipher.init(opMode, keyID, defaultSpec);
    
            byte[][] encryptedData = cipher.doFinalBulk(values, algoSpec, errmap);
            // Results are decoded back to strings as UTF-8, in the same order as the input fields.
            return StringUtil.convertToList(encryptedData, StandardCharsets.UTF_8);
        } catch(Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
}

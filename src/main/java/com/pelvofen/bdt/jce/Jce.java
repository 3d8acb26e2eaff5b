/*
 * Implements CryptoService by picking an EncryptionAlgo from the runtime type of the action config
 * and running batch encrypt, decrypt or rekey on one NAESession opened through JceHelper when the
 * object is built. The session is a static field, so building another Jce replaces the session
 * that every instance uses. Each batch call looks up the key by the config's key name on that
 * session, then passes IV sources, tweak sources or both, depending on the config type.
 * encryptAesCbcBatch skips the EncryptionAlgo path and runs bulk AES/CBC/PKCS5 itself, with an IV
 * chosen per row.
 */
package com.pelvofen.bdt.jce;

import com.ingrian.security.nae.AbstractNAECipher;
import com.ingrian.security.nae.NAECipher;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;
import com.pelvofen.bdt.crypto.CryptoService;
import com.pelvofen.bdt.dto.config.JceConfig;
import com.pelvofen.bdt.dto.policy.AbstractEncryptActionConfig;
import com.pelvofen.bdt.dto.policy.AesCbcPadInfo;
import com.pelvofen.bdt.dto.policy.AesCtrInfo;
import com.pelvofen.bdt.dto.policy.DESedeInfo;
import com.pelvofen.bdt.dto.policy.FF1Info;
import com.pelvofen.bdt.dto.policy.FpeAesInfo;
import com.pelvofen.bdt.dto.policy.FpeInfo;
import com.pelvofen.bdt.util.MiscUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jce implements CryptoService {

    private JceConfig jceConfig;
    private static final Logger logger = LoggerFactory.getLogger(Jce.class);
    private static NAESession session = null;

    public Jce(JceConfig config) {
        this.jceConfig = config;
        try {
            // startUp decodes the Base64 password, decrypts it with DecryptionService, points the
            // Ingrian properties system property at BDT_HOME/conf/bdt.properties, registers
            // IngrianProvider and opens the session. A failure is only logged, so the object is
            // still built and the static session keeps its earlier value, which is null if no Jce
            // has connected yet.
            session = JceHelper.startUp(config);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void closeSession(NAESession session) {
        logger.trace("Closing jce session");
        try {
            JceHelper.closeDown(session);
        } catch (Exception e) {
            logger.warn("Error while closing Jce session.", e);
        }
        logger.trace("Closed jce session");
    }

    @Override
    public List<Object> encryptBatch(List<Object> fields, AbstractEncryptActionConfig config, List<Object> ivSource,
            List<Object> tweakSource) throws Exception {
        // Unsupported config types give null here, and the method then returns null rather than an
        // empty list; null fields do the same.
        EncryptionAlgo encryptionAlgo = getEncryptionAlgo(config);
        try {
            if (encryptionAlgo == null || fields == null) {
                return null;
            }
            NAEKey keyID = JceHelper.findKey(session, config.getKey());
            // FpeAesInfo gets both IV and tweak sources; CBC, CTR and DESede get only the IV
            // source; the remaining supported types (FpeInfo, FF1Info) fall through to the tweak
            // source only.
            if (config instanceof FpeAesInfo) {
                return encryptionAlgo.encryptBatch(fields, config, session, keyID, ivSource, tweakSource);
            } else if (config instanceof AesCbcPadInfo || config instanceof AesCtrInfo || config instanceof DESedeInfo) {
                return encryptionAlgo.encryptBatch(fields, config, session, keyID, ivSource);
            }
            return encryptionAlgo.encryptBatch(fields, config, session, keyID, tweakSource);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The exception is logged and rethrown unchanged, so callers see the original type.
            throw e;
        }
    }

    /**
     * The config must be an AesCbcPadInfo, because it is cast inside the loop. When source is
     * non-empty it is read by the same index as fields, so it needs at least as many entries.
     */
    public List<String> encryptAesCbcBatch(List<String> fields, AbstractEncryptActionConfig config, List<String> source)
            throws Exception {
        try {
            if (fields == null) {
                return null;
            }
            // If source is null or empty, every row uses the IV from the config.
            boolean hasSource = source != null && source.size() != 0;
            AbstractNAECipher encryptCipher = NAECipher.getInstanceForBulkData("AES/CBC/PKCS5Padding",
                    "IngrianProvider");
            NAEKey keyID = JceHelper.findKey(session, config.getKey());
            byte[][] input = new byte[fields.size()][];
            IvParameterSpec[] spec = new IvParameterSpec[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                Object param = null;
                if (hasSource) {
                    param = source.get(i);
                }
                input[i] = fields.get(i).getBytes();
                AesCbcPadInfo aesInfo = (AesCbcPadInfo) config;
                byte[] iv = aesInfo.getIv();
                // A value such as "00112233445566778899aabbccddeeff" goes through parseHexBinary.
                // If that throws IllegalArgumentException, for example for "row-7", the same text
                // goes to MiscUtil.getBytes instead. An empty or null value keeps the config IV.
                if (StringUtils.isNotEmpty((String) param)) {
                    try {
                        iv = MiscUtil.parseHexBinary((String) param, 16);
                    } catch (IllegalArgumentException e) {
                        logger.warn("failed to parse iv source value {}. It will be treated as ascii string", param);
                        iv = MiscUtil.getBytes((String) param, 16);
                    }
                }
                spec[i] = new IvParameterSpec(iv);
            }
            // init needs one IV, so the first row's spec is used, while doFinalBulk gets the whole
            // array so each row uses its own. An empty fields list makes spec[0] throw
            // ArrayIndexOutOfBoundsException.
            encryptCipher.init(Cipher.ENCRYPT_MODE, keyID, spec[0]);
            Map<Integer, String> encryptedErrorMap = new HashMap<Integer, String>();
            // Failures for single rows are put in the map, keyed by row index, instead of failing
            // the whole batch.
            byte[][] encryptedData = encryptCipher.doFinalBulk(input, spec, encryptedErrorMap);
            List<String> encryptedFields = new ArrayList<>();
            // The output keeps the size and order of fields, with null for a failed row. Three
            // rows with an error at index 1 give [base64, null, base64].
            for (int i = 0; i < fields.size(); i++) {
                try {
                    if (encryptedErrorMap.get(i) != null) {
                        encryptedFields.add(null);
                        logger.error("Error: " + encryptedErrorMap.get(i));
                    } else {
                        encryptedFields.add(new String(Base64.getEncoder().encode(encryptedData[i])));
                    }
                } catch (Exception e) {
                    encryptedFields.add(null);
                    logger.error("Error: " + e.getMessage(), e);
                }
            }
            return encryptedFields;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public List<Object> decryptBatch(List<Object> fields, AbstractEncryptActionConfig config, List<Object> ivSource,
            List<Object> tweakSource) throws Exception {
        EncryptionAlgo decryptionAlgo = getEncryptionAlgo(config);
        try {
            if (decryptionAlgo == null || fields == null) {
                return null;
            }
            NAEKey keyID = JceHelper.findKey(session, config.getKey());
            if (config instanceof FpeAesInfo) {
                // Dispatch mirrors encryptBatch, so a value must be decrypted with the same config
                // type and sources used to encrypt it.
                return decryptionAlgo.decryptBatch(fields, config, session, keyID, ivSource, tweakSource);
            } else if (config instanceof AesCbcPadInfo || config instanceof AesCtrInfo || config instanceof DESedeInfo) {
                return decryptionAlgo.decryptBatch(fields, config, session, keyID, ivSource);
            }
            return decryptionAlgo.decryptBatch(fields, config, session, keyID, tweakSource);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * A new algorithm object is built on each call. Checks run in order and the first match wins.
     * DESede takes its mode and padding from the config, and FpeAes takes the whole config.
     */
    private EncryptionAlgo getEncryptionAlgo(AbstractEncryptActionConfig config) {
        if (config instanceof FpeInfo) {
            return new Fpe();
        } else if (config instanceof FF1Info) {
            return new FF1();
        } else if (config instanceof AesCtrInfo) {
            return new AesCtr();
        } else if (config instanceof AesCbcPadInfo) {
            return new AesCbcPad();
        } else if (config instanceof DESedeInfo) {
            return new DESede(((DESedeInfo) config).getMode(), ((DESedeInfo) config).getPadding());
        } else if (config instanceof FpeAesInfo) {
            return new FpeAes(config);
        }
        logger.error("encryption type not supported");
        return null;
    }

    @Override
    public List<Object> rekeyBatch(List<Object> fields, AbstractEncryptActionConfig oldConfig,
            AbstractEncryptActionConfig newConfig, List<Object> oldIvSource, List<Object> oldTweakSource,
            List<Object> newIvSource, List<Object> newTweakSource) throws Exception {
        // If the old config is unsupported or fields is null, decryptBatch returns null and
        // encryptBatch then returns null as well.
        List<Object> decryptedFields = decryptBatch(fields, oldConfig, oldIvSource, oldTweakSource);
        return encryptBatch(decryptedFields, newConfig, newIvSource, newTweakSource);
    }

}

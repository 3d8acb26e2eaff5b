/*
 * Checks a column's policy entry before the column is processed, collecting every problem into a
 * ValidatorResult instead of stopping at the first one. validate guards the column and its name,
 * then validateAction checks how many configs the action needs; REKEY splits its pair and calls
 * validateAction again once per half. Encrypt and decrypt configs go to validateEncrypt, which
 * checks the FPE or FF1 settings and then looks up the key through whichever crypto backend the
 * cryptoConfig type selects. The injected vaeValidator is used only on the VAE branch.
 */
package com.pelvofen.bdt.validator;

import com.pelvofen.bdt.config.CharacterSetService;
import com.pelvofen.bdt.dto.config.AbstractCryptoInfo;
import com.pelvofen.bdt.dto.config.JceConfig;
import com.pelvofen.bdt.dto.config.VaeConfig;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.AbstractEncryptActionConfig;
import com.pelvofen.bdt.dto.policy.Action;
import com.pelvofen.bdt.dto.policy.ColumnConfig;
import com.pelvofen.bdt.dto.policy.DESedeInfo;
import com.pelvofen.bdt.dto.policy.FF1Info;
import com.pelvofen.bdt.dto.policy.FpeInfo;
import com.pelvofen.bdt.dto.policy.Tokenization;
import com.pelvofen.bdt.jce.JceHelper;
import com.pelvofen.bdt.util.JsonUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ColumnConfigValidator {
    private static final Logger logger = LoggerFactory.getLogger(ColumnConfigValidator.class);
    private static final int ivSize = 16;
    private static final int ivSizeDES = 8;
    /**
     * FPE tweaks must be exactly this many bytes; validateTweak rejects null and any other length,
     * so 7 or 9 bytes both give VAL-1032.
     */
    private static final int tweakSize = 8;

    /**
     * Used only when cryptoConfig is a VaeConfig, to check that the configured key label exists.
     */
    @Autowired
    private VaeValidator vaeValidator;


    /**
     * A null column yields an empty result, so it passes. A column with no name is reported as
     * VAL-1016 with the whole column serialized to JSON, because there is no name to identify it
     * by. Other errors are merged in through putAll.
     */
    public ValidatorResult validate(ColumnConfig<AbstractActionConfig> column, String tablename, AbstractCryptoInfo cryptoConfig) {
        ValidatorResult result = new ValidatorResult();
        if (column != null){
            if (StringUtils.isNotEmpty(column.getName())) {
                result.putAll(validateAction(column.getAction(), column.getConfig(), column.getName(), tablename, cryptoConfig));
            } else {
                result.put("VAL-1016", new Object[]{JsonUtil.toJson(column)});
            }
        }
        return result;
    }

    /**
     * A null or empty config list is reported as VAL-1045 whatever the action is. The action is
     * checked only once a list exists. Actions with no case, such as any value outside the listed
     * six, add nothing.
     */
    private ValidatorResult validateAction(Action action, List<AbstractActionConfig> configList, String columnname, String tablename, AbstractCryptoInfo cryptoConfig) {
        ValidatorResult result = new ValidatorResult();
        if (configList != null && !configList.isEmpty()) {
            if (action == null) {
                result.put("VAL-1050", new Object[]{columnname});
                return result;
            }
            switch (action) {
                case ENCRYPT:
                case DECRYPT:
                    if (configList.size() == 1) {
                        // The single config of an ENCRYPT or DECRYPT entry is cast to
                        // AbstractEncryptActionConfig, so the policy must hold an encryption
                        // config here.
                        AbstractEncryptActionConfig config = (AbstractEncryptActionConfig) configList.get(0);
                        result.putAll(validateEncrypt(config, cryptoConfig));
                    } else {
                        result.put("VAL-1018", new Object[]{configList});
                    }
                    break;
                case TOKENIZE:
                case DETOKENIZE:
                    if (configList.size() == 1) {
                        AbstractActionConfig config = configList.get(0);
                        if (!isValidTokenization(config)){
                            result.put("VAL-1017", new Object[]{config});
                        }
                    } else {
                        result.put("VAL-1018", new Object[]{configList});
                    }
                    break;
                case REKEY:
                    // A rekey must have exactly two steps in undo-then-redo order: DECRYPT then
                    // ENCRYPT, or DETOKENIZE then TOKENIZE. Each step is validated on its own as a
                    // one-element subList, so both halves report their errors. A reversed order
                    // such as ENCRYPT then DECRYPT, or a mixed pair, gives VAL-1018.
                    if (configList.size() == 2) {
                        AbstractActionConfig config1 = configList.get(0);
                        AbstractActionConfig config2 = configList.get(1);
                        if (config1.getAction() == Action.DECRYPT && config2.getAction() == Action.ENCRYPT) {
                            result.putAll(validateAction(Action.DECRYPT, configList.subList(0, 1), columnname, tablename, cryptoConfig));
                            result.putAll(validateAction(Action.ENCRYPT, configList.subList(1, 2), columnname, tablename, cryptoConfig));
                        } else if (config1.getAction() == Action.DETOKENIZE && config2.getAction() == Action.TOKENIZE) {
                            result.putAll(validateAction(Action.DETOKENIZE, configList.subList(0, 1), columnname, tablename, cryptoConfig));
                            result.putAll(validateAction(Action.TOKENIZE, configList.subList(1, 2), columnname, tablename, cryptoConfig));
                        } else {
                            result.put("VAL-1018", new Object[]{configList});
                        }
                    } else {
                        result.put("VAL-1018", new Object[]{configList});
                    }
                    break;
                default:
                    break;
            }
        } else {
            result.put("VAL-1045",new Object[]{columnname});
        }
        return result;
    }


    private boolean isValidTokenization(AbstractActionConfig config) {
        if (config instanceof Tokenization){
            return true;
        } else {
            return false;
        }
    }

    private ValidatorResult validateEncrypt(AbstractEncryptActionConfig config, AbstractCryptoInfo cryptoConfig) {
        ValidatorResult result = new ValidatorResult();
        // For FPE, the tweak bytes are validated only when no tweak source is named. Both FPE and
        // FF1 need a duplicate-free character set and non-negative keepleft and keepright.
        if (config instanceof FpeInfo) {
            FpeInfo fpeConfig = (FpeInfo) config;
            if (!StringUtils.isNotEmpty(fpeConfig.getTweakSource())) {
                result.putAll(validateTweak(fpeConfig.getTweak()));
            }
            result.putAll(validateCharset(fpeConfig.getCharacterSet()));
            result.putAll(validateKeepLeftRight(fpeConfig.getKeepleft(), fpeConfig.getKeepright()));
        } else if (config instanceof FF1Info) {
            FF1Info ff1Config = (FF1Info) config;
            result.putAll(validateCharset(ff1Config.getCharacterSet()));
            result.putAll(validateKeepLeftRight(ff1Config.getKeepleft(), ff1Config.getKeepright()));
        } else if (config instanceof DESedeInfo && cryptoConfig instanceof VaeConfig) {
            result.put("encryption type DESede not supported for " + cryptoConfig.getClass());
        }
        // With VAE crypto the key must be found by its label (VAL-1014).
        if (cryptoConfig instanceof VaeConfig) {
            result.putAll(vaeValidator.validateKey(config.getKey(), (VaeConfig) cryptoConfig));
        }
        // With JCE crypto the key must be found in the key manager (VAL-1014). Without a session
        // the key is not checked; the connection error is reported by the config validation.
        if (cryptoConfig instanceof JceConfig) {
            // Only IllegalArgumentException from JceHelper.findKey counts as a missing key. Any
            // other failure is logged at debug level and the key is left unchecked.
            try {
                JceHelper.findKey(config.getKey(), (JceConfig) cryptoConfig);
            } catch (IllegalArgumentException e) {
                result.put("VAL-1014", config.getKey());
            } catch (Exception e) {
                logger.debug("NAE session failed. Skipped validate key.", e);
            }
        }

        return result;
    }

    /**
     * Only negative counts are rejected, and zero is allowed. No upper bound is checked against
     * the data length. VaeHelper.trimLeftRightChars, for instance, returns an empty string once
     * keepleft + keepright reaches the value's length.
     */
    private ValidatorResult validateKeepLeftRight(int keepleft, int keepright) {
        ValidatorResult result = new ValidatorResult();
        if (keepleft < 0) {
            result.put("VAL-1038", new Object[]{keepleft});
        }

        if (keepright < 0) {
            result.put("VAL-1039", new Object[]{keepright});
        }

        return result;
    }

    /**
     * An empty name is VAL-1033. Otherwise the name is resolved through CharacterSetService, and
     * only the resolved characters are tested for duplicates. A name the service resolves to null
     * therefore passes.
     */
    private ValidatorResult validateCharset(String characterSet) {
        ValidatorResult result = new ValidatorResult();
        if (StringUtils.isEmpty(characterSet)) {
            result.put("VAL-1033", new Object[]{characterSet});
            return result;
        } else {
            String charset = CharacterSetService.getCharset(characterSet);
            if (hasDuplicateChars(charset)) {
                result.put("VAL-1033", new Object[]{characterSet});
                return result;
            }
        }
        return result;
    }

    private boolean hasDuplicateChars(String charset) {
        if (charset == null) {
            return false;
        }
        // Since Java 8, splitting on the empty string yields one-character strings. "abca" gives
        // a, b, c, a, and adding the second "a" to the set fails, so the method returns true. An
        // empty charset splits to a single empty string and has no duplicates.
        String[] chars = charset.split("");
        Set<String> tempSet = new HashSet<>();
        for (int i = 0; i < chars.length; i++) {
            if (!tempSet.add(chars[i])) {
                return true;
            }
        }
        return false;
    }
    private static boolean isAscending(String characterSet) {
        boolean result = true;

        char[] charArray = characterSet.toCharArray();
        for (int i = 0; i < charArray.length - 1; i++) {
            if(charArray[i] >= charArray[i + 1]) {
                result = false;
            }
        }
        return result;
    }

    private ValidatorResult validateTweak(byte[] tweak) {
        ValidatorResult result = new ValidatorResult();
        if (tweak == null || tweak.length != ColumnConfigValidator.tweakSize) {
            result.put("VAL-1032");
        }
        return result;
    }
}

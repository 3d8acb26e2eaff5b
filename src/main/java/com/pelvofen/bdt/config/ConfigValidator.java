/*
 * Checks a ConfigInfo and gathers each problem as a code, with optional arguments, in a
 * ValidatorResult instead of stopping at the first. Directories, batch size and thread count are
 * always checked. The four flags choose which live tests run: crypto login through VaeHelper or
 * JceHelper, VTS tokenize and detokenize through VtsValidator, and the data protection connection.
 * Stored secrets are expected as Base64 text of encrypted bytes and are decrypted before the empty
 * check.
 */
package com.pelvofen.bdt.config;

import com.pelvofen.bdt.crypt.DecryptionService;
import com.pelvofen.bdt.dto.config.ConfigInfo;
import com.pelvofen.bdt.dto.config.DataProtectionConfig;
import com.pelvofen.bdt.dto.config.JceConfig;
import com.pelvofen.bdt.dto.config.VaeConfig;
import com.pelvofen.bdt.jce.JceHelper;
import com.pelvofen.bdt.vae.VaeHelper;
import com.pelvofen.bdt.validator.DataProtectionValidator;
import com.pelvofen.bdt.validator.ValidatorResult;
import com.pelvofen.bdt.validator.VtsValidator;

import java.security.GeneralSecurityException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.IntegerValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ConfigValidator {
    private static final Logger logger = LoggerFactory.getLogger(ConfigValidator.class);
    /**
     * Static, so every ConfigValidator instance uses this one DirectoryValidator.
     */
    public static final DirectoryValidator directoryValidator = new DirectoryValidator();
    
    /**
     * A null config returns at once with only VAL-1001. Otherwise every enabled check runs and
     * adds its own codes.
     */
    public ValidatorResult validate(ConfigInfo config, boolean testCryptoConnection, boolean testVtsTokenize, boolean testVtsDetokenize, boolean centralConfigMode) {
        ValidatorResult result = new ValidatorResult();
        if (config == null) {
            result.put("VAL-1001");
            return result;
        }
        
        if (!directoryValidator.isInputDirValid(config.getInputDirectory())) {
            result.put("VAL-1002", new Object[] {config.getInputDirectory()});
        }
        
        if (!directoryValidator.isOutputDirValid(config.getOutputDirectory())) {
            result.put("VAL-1003", new Object[] {config.getOutputDirectory()});
        }
        
        IntegerValidator intValidator = IntegerValidator.getInstance();
        // Batch size and thread count must be at least 1. A value of 0 or below adds the code,
        // with the value as text.
        if (!intValidator.isInRange(config.getBatchSize(), 1, Integer.MAX_VALUE)) {
            result.put("VAL-1004", new Object[] {String.valueOf(config.getBatchSize())});
        }
        
        if (!intValidator.isInRange(config.getThreadCount(), 1, Integer.MAX_VALUE)) {
            result.put("VAL-1005", new Object[] {String.valueOf(config.getThreadCount())});
        }
        
        if (testCryptoConnection) {
            VaeConfig vaeConfig = null;
            JceConfig jceConfig = null;
            
            // A vae block takes priority over crypto, and only one of VAE or JCE is tested. A
            // crypto of any other type tests nothing.
            if (config.getVae() != null) {
                vaeConfig = config.getVae();
            } else if (config.getCrypto() instanceof VaeConfig) {
                vaeConfig = (VaeConfig)config.getCrypto(); 
            } else if (config.getCrypto() instanceof JceConfig) {
                jceConfig = (JceConfig)config.getCrypto();
            }

            if (vaeConfig != null) {
                try {
                    // An empty decrypted pin adds VAL-1021, but the connection test still runs. A
                    // null pin, a failed decrypt or a failed connection throws into the catch,
                    // which adds VAL-1013 with the message.
                    if(!isValidPassword(new String(DecryptionService.decrypt(Base64.decodeBase64(new String(vaeConfig.getPin()).getBytes()))))) {
                        result.put("VAL-1021");
                    }
                    logger.info("loading pkcs library from path: {}",VaeHelper.getPKCS11LibPath(vaeConfig.getLibPath()));
                    VaeHelper.testConnection(vaeConfig);
                } catch (Exception e) {
                    result.put("VAL-1013", new Object[] {e.getMessage()});
                    logger.error(e.getMessage(), e);
                }
            }

            if (jceConfig != null) {
                try {
                    // JCE follows the same pattern: an empty decrypted password adds VAL-1042, and
                    // errors add VAL-1043.
                    if(!isValidPassword(new String(DecryptionService.decrypt(Base64.decodeBase64(new String(jceConfig.getPassword()).getBytes()))))) {
                        result.put("VAL-1042");
                    }
                    logger.info("validating username and password for NAE JCE.");
                    JceHelper.testConnection(jceConfig);
                } catch (Exception e) {
                    result.put("VAL-1043", new Object[] {e.getMessage()});
                    logger.error(e.getMessage(), e);
                }
            }
        }
        
        if ((testVtsTokenize || testVtsDetokenize)) {
            if (config.getVts() != null) {
                try {
                    // A failed decrypt here is only logged and adds no code. The VTS connection
                    // check still runs. A missing password counts as empty.
                    if(config.getVts().getPassword() == null || !isValidPassword(new String(DecryptionService.decrypt(Base64.decodeBase64(config.getVts().getPassword().getBytes()))))) {
                        result.put("VAL-1022");
                    }
                } catch (GeneralSecurityException e) {
                    logger.error("failed to decrypt VTS password", e);
                }
                // Connection codes from VtsValidator are merged in whether or not the password
                // check passed.
                result.putAll(VtsValidator.validateConnection(config.getVts(), testVtsTokenize, testVtsDetokenize));
            } else {
                result.put("VAL-1020", new Object[] {"Empty VTS config"});
            }
        }

        // Runs only for a JCE crypto in central config mode. ConfigService passes false, so its
        // save and validate never reach this block.
        if (config.getCrypto() instanceof JceConfig && centralConfigMode) {
            DataProtectionConfig dataProtectionConfig = config.getDataProtectionConfig();
            if (dataProtectionConfig != null) {
                result.putAll(DataProtectionValidator.validateConnection(dataProtectionConfig));
            } else {
                result.put("VAL-1046", new Object[] {"Empty DataProtection config"});
            }
        }

        return result;
    }


    /**
     * Fails only on null or "".
     */
    private boolean isValidPassword(String password) {
        if (StringUtils.isEmpty(password)) {
            return false;
        }

        return true;
    }

}

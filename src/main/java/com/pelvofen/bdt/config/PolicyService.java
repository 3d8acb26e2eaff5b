/*
 * Encrypts plaintext JDBC passwords and writes them into a policy's source and destination
 * entries, then saves the whole policy back as JSON. Each password goes through EncryptionService,
 * whose key comes from KeyProvider. The ciphertext is stored Base64-encoded so it fits in a text
 * field. The file is rewritten only when at least one password was set.
 */
package com.pelvofen.bdt.config;

import com.pelvofen.bdt.crypt.EncryptionService;
import com.pelvofen.bdt.dto.policy.PolicyInfo;
import com.pelvofen.bdt.dto.policy.data.AbstractDataInfo;
import com.pelvofen.bdt.dto.policy.data.JdbcDataInfo;
import com.pelvofen.bdt.util.JsonUtil;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PolicyService {

    @Autowired
    private EncryptionService encryptionService;

    private static final Logger logger = LoggerFactory.getLogger(PolicyService.class);

    public PolicyService() {
    }

    /**
     * Encrypts the given JDBC passwords and stores them in the policy file.
     */
    public void addPasswords(char[] dsPwd, char[] ddPwd, PolicyInfo<AbstractDataInfo> policy, String policyFile) throws Exception {
        boolean modified = false;
        // The source entry changes only when it is JDBC and the password is non-empty; a null or
        // zero-length array, or a non-JDBC source, leaves it untouched.
        if (policy.getDataSource() instanceof JdbcDataInfo && (dsPwd != null && dsPwd.length > 0)) {
            String password = new String(dsPwd);
            // getBytes uses the platform default charset, so decryption must decode with the same
            // charset to get the password back.
            String encryptedPwd = new String(Base64.encodeBase64(encryptionService.encrypt(password.getBytes())));
            ((JdbcDataInfo) policy.getDataSource()).setPassword(encryptedPwd);
            modified = true;
        }
        if (policy.getDataDestination() instanceof JdbcDataInfo && (ddPwd != null && ddPwd.length > 0)) {
            String password = new String(ddPwd);
            String encryptedPwd = new String(Base64.encodeBase64(encryptionService.encrypt(password.getBytes())));
            ((JdbcDataInfo) policy.getDataDestination()).setPassword(encryptedPwd);
            modified = true;
        }
        // Example: with a JDBC source and a non-JDBC destination, one field is encrypted and the
        // file is written once. With both passwords empty, nothing is written.
        if (modified) {
            JsonUtil.toJsonFile(policyFile, policy, null);
            logger.info("Encrypted passwords stored in policy file {}", policyFile);
        } else {
            logger.info("Policy file {} doesn't have any password field.", policyFile);
        }
    }

}

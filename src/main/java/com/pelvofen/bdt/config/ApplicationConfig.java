/*
 * Builds the application's ConfigInfo bean for Spring. Properties come from bdt.properties under
 * the bdt.home directory, and the config.file property names the JSON file that readConfig parses
 * with ConfigUtil. A read failure is logged, not thrown, so the bean can be null. decryptPasswords
 * reverses the Base64-over-ciphertext form of the VTS secrets on a loaded config.
 */
package com.pelvofen.bdt.config;

import com.pelvofen.bdt.crypt.DecryptionService;
import com.pelvofen.bdt.dto.config.ClientSslConfig;
import com.pelvofen.bdt.dto.config.ConfigInfo;
import com.pelvofen.bdt.dto.config.ServerSslConfig;
import com.pelvofen.bdt.dto.config.VtsConfig;
import com.pelvofen.bdt.util.ConfigUtil;
import com.pelvofen.bdt.util.StringResources;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;

@Configuration
@PropertySource("file:${bdt.home}/conf/bdt.properties")
public class ApplicationConfig {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationConfig.class);
    
    /**
     * Holds the properties loaded by the PropertySource above; readConfig needs it to find the
     * config file path.
     */
    @Inject
    Environment env;
    
    @Bean
    public ConfigInfo config() {
        logger.trace("Creating configInfo bean");
        return readConfig();
    }
    
    /**
     * Returns null when parsing fails, because both catch blocks only log, so config() hands
     * Spring a null bean rather than throwing.
     */
    private ConfigInfo readConfig() {
        ConfigInfo config = null;
        // With no config.file property, the default ../conf/bdt.config is used.
        String configFile = env.getProperty(StringResources.CONFIG_FILE_KEY, StringResources.DEFAULT_CONFIG_PATH);
        try {
            config = ConfigUtil.fromJsonFile(configFile);
        } catch (IOException ioe) {
            logger.error(ioe.getMessage(), ioe);
            logger.warn("error loading config file. " + ioe.getMessage());
        } catch (Exception e) {
            logger.warn("error loading config file. " + e.getMessage());
            logger.error(e.getMessage(), e);
        }
        
        return config;
    }
    
    /**
     * Decrypts four secrets in place: the VTS password, the server truststore password, and the
     * client keystore and key passwords. Each value is Base64-decoded and then passed to
     * DecryptionService. Each step has its own try, so a GeneralSecurityException leaves that one
     * field as stored and the others still run. getVts() and its getSslConfig() must be non-null,
     * since only security errors are caught.
     */
    @SuppressWarnings("unused")
    private ConfigInfo decryptPasswords(ConfigInfo config) {
        VtsConfig vtsConfig = config.getVts();
        
        try {
            vtsConfig.setPassword(new String(DecryptionService.decrypt(Base64.getDecoder().decode(vtsConfig.getPassword().getBytes()))));
        } catch (GeneralSecurityException e) {
            logger.warn("Failed to decrypt VTS password");
            logger.debug(e.getMessage(), e);
        }
        
        try {
            ServerSslConfig serverSslConfig = vtsConfig.getSslConfig().getServerConfig();
            if (serverSslConfig != null) {
                // The char[] password becomes a String to get its bytes, and the decrypted result
                // goes back to char[] for the setter.
                serverSslConfig.setPassword(new String(DecryptionService.decrypt(Base64.getDecoder().decode(new String(serverSslConfig.getPassword()).getBytes()))).toCharArray());
            }
        } catch (GeneralSecurityException e) {
            logger.warn("Failed to decrypt VTS ssl truststore password");
            logger.debug(e.getMessage(), e);
        }
        
        // Read once, outside the try blocks, so that both client-password steps below share it and
        // both skip when it is absent.
        ClientSslConfig clientSslConfig = vtsConfig.getSslConfig().getClientConfig(); 
        
        try {
            if (clientSslConfig != null) {
                clientSslConfig.setStorePassword(new String(DecryptionService.decrypt(Base64.getDecoder().decode(new String(clientSslConfig.getStorePassword()).getBytes()))).toCharArray());
            }
        } catch (GeneralSecurityException e) {
            logger.warn("Failed to decrypt VTS client ssl keystore password");
            logger.debug(e.getMessage(), e);
        }        
        
        try {
            if (clientSslConfig != null) {
                clientSslConfig.setKeyPassword(new String(DecryptionService.decrypt(Base64.getDecoder().decode(new String(clientSslConfig.getKeyPassword()).getBytes()))).toCharArray());
            }
        } catch (GeneralSecurityException e) {
            logger.warn("Failed to decrypt VTS client ssl key password");
            logger.debug(e.getMessage(), e);
        }        
        
        return config;
    }
}

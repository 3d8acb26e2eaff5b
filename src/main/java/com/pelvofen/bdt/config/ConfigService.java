/*
 * Owns the live ConfigInfo bean and the JSON config file behind it. saveConfig encrypts newly
 * supplied secrets, writes the file, copies selected fields into the shared bean and then
 * validates. addPasswords rewrites a given file with encrypted secrets and does not touch the
 * bean. Secrets are stored as Base64 text of EncryptionService output, the form that
 * ConfigValidator and ApplicationConfig decode before use. getCharset resolves charset names
 * against the bean's character sets and caches the answers per instance.
 */
package com.pelvofen.bdt.config;

import com.pelvofen.bdt.crypt.EncryptionService;
import com.pelvofen.bdt.dto.ValidationResponse;
import com.pelvofen.bdt.dto.config.AbstractCryptoInfo;
import com.pelvofen.bdt.dto.config.ClientSslConfig;
import com.pelvofen.bdt.dto.config.ConfigInfo;
import com.pelvofen.bdt.dto.config.DataProtectionConfig;
import com.pelvofen.bdt.dto.config.DataProtectionPasswordConfig;
import com.pelvofen.bdt.dto.config.DataProtectionSslConfig;
import com.pelvofen.bdt.dto.config.JceConfig;
import com.pelvofen.bdt.dto.config.ServerSslConfig;
import com.pelvofen.bdt.dto.config.VaeConfig;
import com.pelvofen.bdt.dto.config.VtsConfig;
import com.pelvofen.bdt.dto.config.VtsSslConfig;
import com.pelvofen.bdt.exception.ValidationException;
import com.pelvofen.bdt.util.ConfigUtil;
import com.pelvofen.bdt.util.VbtException;
import com.pelvofen.bdt.validator.ValidatorResult;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class ConfigService {
    /**
     * The same ConfigInfo instance Spring built in ApplicationConfig. updateConfigBean mutates it,
     * so other holders of the bean see saved changes.
     */
    @Autowired
    private ConfigInfo config;
    @Autowired
    private ConfigValidator configValidator;
    @Autowired
    private Environment env;

    @Autowired
    private EncryptionService encryptionService;

    /**
     * Per-instance cache of resolved charsets, including the fallback where the name itself is the
     * charset; nothing in this class removes entries.
     */
    private Map<String, String> charsetMap = new HashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(ConfigService.class);

    public static final String CONFIG_FILE_PATH = "classpath:conf/bdt.config";

    public ConfigInfo readConfig() {
        return config;
    }

    /**
     * A null pin or VTS password means keep the current one: the already-encoded value is copied
     * from the live bean, so it is not encrypted twice. A non-null value is treated as plain text
     * and encoded. Encryption failures become VbtException.
     */
    public ValidatorResult saveConfig(ConfigInfo config) throws ValidationException {

        if (config.getVae().getPin() == null) {
            config.getVae().setPin(this.config.getVae().getPin());
        } else {
            // this is required as verifier uses encrypted string
            // to perform connection test
            try {
                // Plain pin bytes go through EncryptionService.encrypt, then Base64 text, then
                // char[], which is the form the validator decodes before its connection test.
                config.getVae().setPin(
                        new String(
                                Base64.encodeBase64(encryptionService.encrypt(new String(config.getVae().getPin()).getBytes()))
                                )
                                .toCharArray()
                        );
            } catch (Exception e) {
                logger.error("Failed to encrypt VAE pin.");
                throw new VbtException("Failed to encrypt and save VAE library pin.");
            }
        }

        if (config.getVts().getPassword() == null) {
            config.getVts().setPassword(this.config.getVts().getPassword());
        } else {
            try {
                config.getVts().setPassword(new String(Base64.encodeBase64(encryptionService.encrypt(config.getVts().getPassword().getBytes()))));
            } catch (Exception e) {
                logger.error("Failed to encrypt VTS password.");
                throw new VbtException("Failed to encrypt and save VTS password.");
            }
        }
        // The target path comes only from the config.file property, with no default here. A
        // missing file is created first so that toJsonFile has a file to write.
        String configFilePath = env.getProperty("config.file");
        File configFile = new File(configFilePath);
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
            } catch (IOException e) {
                logger.error("Failed to create config file - {}", configFilePath);
                throw new VbtException(e);
            }
        }

        // A failed write is thrown to the caller; the live bean is then not updated.
        try {
            ConfigUtil.toJsonFile(config, configFile, "/*Copyright (c) 2020 by Example Corp.*/");
            updateConfigBean(config);
        } catch (Exception e) {
            logger.warn("save config failed", e);
            throw new VbtException(e);
        }
        // Validation runs after the write, so a config with errors is still saved and its error
        // codes come back in the result, with every connection test on and central config mode
        // off.
        return configValidator.validate(config, true, true, true, false);
    }

    /**
     * Copies only the batch size, both directories, thread count, VAE and VTS into the live bean;
     * its crypto, data protection and character sets keep their earlier values.
     */
    private void updateConfigBean(ConfigInfo config) {
        this.config.setBatchSize(config.getBatchSize());
        this.config.setInputDirectory(config.getInputDirectory());
        this.config.setOutputDirectory(config.getOutputDirectory());
        this.config.setThreadCount(config.getThreadCount());
        this.config.setVae(config.getVae());
        this.config.setVts(config.getVts());
    }

    /**
     * Runs the same checks as saveConfig without writing anything and returns only the error
     * messages.
     */
    public ValidationResponse validate(ConfigInfo configToValidate) {
        ValidatorResult result = configValidator.validate(configToValidate, true, true, true, false);
        return new ValidationResponse(result.getErrorMessages());
    }

    public ConfigInfo getConfig() {
        return config;
    }

    /**
     * Works on the JSON file at configfile, not on the live bean. For each secret argument, null
     * or zero length keeps the value already in the file, and any other value is encrypted and
     * Base64-encoded. New config objects are built from the ones read, carrying the chosen
     * secrets, and the whole config is written back to the same file with no header. Read, encrypt
     * and write failures are thrown to the caller.
     */
    public void addPasswords(char[] pin, char[] naepwd, char[] vtsPassword, char[] trustStorePwd, char[] keyStorePwd, char[] keyPwd,
            char[] mmUserPwd, char[] mmTrustStorePwd, char[] mmKeyStorePwd, char[] mmKeyPwd, String configfile) throws Exception {

        // read existing json
        ConfigInfo config = ConfigUtil.fromJsonFile(configfile);
        VtsConfig vtsConfig = config.getVts();

        AbstractCryptoInfo cryptoClone = null;
        VaeConfig vaeClone = null;

        // The pin argument feeds both the vae block and a VAE crypto block, so when it is given
        // each gets it, encrypted by its own call.
        if (config.getVae() != null) {
            char[] pinStr = config.getVae().getPin();
            if (!ArrayUtils.isEmpty(pin)) {
                pinStr = new String(Base64.encodeBase64(encryptionService.encrypt(new String(pin).getBytes()))).toCharArray();
            }
            vaeClone = new VaeConfig(pinStr, config.getVae().getLibPath());
        }

        if (config.getCrypto() instanceof VaeConfig) {

            char[] pinStr = ((VaeConfig) config.getCrypto()).getPin();
            if (!ArrayUtils.isEmpty(pin)) {
                pinStr = new String(Base64.encodeBase64(encryptionService.encrypt(new String(pin).getBytes()))).toCharArray();
            }
            cryptoClone = new VaeConfig(pinStr, ((VaeConfig) config.getCrypto()).getLibPath());
        } else if (config.getCrypto() instanceof JceConfig) {
            // The JCE password comes from naepwd. A crypto of any other type leaves cryptoClone
            // null, and the file is written with null there.
            char[] passwordStr = ((JceConfig) config.getCrypto()).getPassword();
            if (!ArrayUtils.isEmpty(naepwd)) {
                passwordStr = new String(Base64.encodeBase64(encryptionService.encrypt(new String(naepwd).getBytes()))).toCharArray();
            }
            cryptoClone = new JceConfig(((JceConfig) config.getCrypto()).getUsername(), passwordStr);
        }

        // With no VTS config, vtsClone stays null. With a null sslConfig, both SSL clones stay
        // null, but a new VtsSslConfig wrapping them is still built.
        VtsConfig vtsClone = null;
        if (vtsConfig != null) {

            ServerSslConfig serverSslClone = null;
            ClientSslConfig clientSslClone = null;
            if (vtsConfig.getSslConfig() != null) {
                ServerSslConfig serverSsl = vtsConfig.getSslConfig().getServerConfig();
                if (serverSsl != null) {
                    char[] truststorePwdStr = serverSsl.getPassword();
                    if (!ArrayUtils.isEmpty(trustStorePwd)) {
                        truststorePwdStr = new String(
                                Base64.encodeBase64(encryptionService.encrypt(new String(trustStorePwd).getBytes()))).toCharArray();
                    }
                    serverSslClone = new ServerSslConfig(serverSsl.getSslMode(), serverSsl.getTruststore(), truststorePwdStr,
                            serverSsl.isVerifyHostname());
                }

                ClientSslConfig clientSsl = vtsConfig.getSslConfig().getClientConfig();
                if (clientSsl != null) {
                    char[] keystorePwdStr = clientSsl.getStorePassword();
                    char[] keyPwdStr = clientSsl.getKeyPassword();
                    if (!ArrayUtils.isEmpty(keyStorePwd)) {
                        keystorePwdStr = new String(Base64.encodeBase64(encryptionService.encrypt(new String(keyStorePwd).getBytes())))
                                .toCharArray();
                    }

                    if (!ArrayUtils.isEmpty(keyPwd)) {
                        keyPwdStr = new String(Base64.encodeBase64(encryptionService.encrypt(new String(keyPwd).getBytes()))).toCharArray();
                    }

                    clientSslClone = new ClientSslConfig(clientSsl.getSslMode(), clientSsl.getKeystore(), keystorePwdStr, keyPwdStr);
                }
            }

            // The VTS password is a String, unlike the char[] secrets, so no toCharArray is needed
            // here.
            String pwdStr = vtsConfig.getPassword();
            if (!ArrayUtils.isEmpty(vtsPassword)) {
                pwdStr = new String(Base64.encodeBase64(encryptionService.encrypt(new String(vtsPassword).getBytes())));
            }

            vtsClone = new VtsConfig(vtsConfig.getHostName(), vtsConfig.getUserName(), pwdStr, vtsConfig.getTokenUrl(),
                    vtsConfig.getDetokenUrl(), new VtsSslConfig(serverSslClone, clientSslClone));

        }

        // Starts as the object read from the file. Types other than password or SSL, and an SSL
        // config with neither side set, are written back unchanged.
        DataProtectionConfig dataProtectionConfig = config.getDataProtectionConfig();

        if (config.getDataProtectionConfig() instanceof DataProtectionPasswordConfig) {
            char[] passwordStr = ((DataProtectionPasswordConfig) config.getDataProtectionConfig()).getPassword();
            if (!ArrayUtils.isEmpty(mmUserPwd)) {
                passwordStr = new String(Base64.encodeBase64(encryptionService.encrypt(new String(mmUserPwd).getBytes()))).toCharArray();
            }
            dataProtectionConfig = new DataProtectionPasswordConfig(((DataProtectionPasswordConfig) config.getDataProtectionConfig()).getUsername(), passwordStr);
        } else if (config.getDataProtectionConfig() instanceof DataProtectionSslConfig) {
            ServerSslConfig mmServerSslClone = null;
            ClientSslConfig mmClientSslClone = null;
            if (((DataProtectionSslConfig) dataProtectionConfig).getServerConfig() != null
                    || ((DataProtectionSslConfig) dataProtectionConfig).getClientConfig() != null) {
                ServerSslConfig serverSsl = ((DataProtectionSslConfig) dataProtectionConfig).getServerConfig();
                if (serverSsl != null) {
                    char[] truststorePwdStr = serverSsl.getPassword();
                    if (!ArrayUtils.isEmpty(mmTrustStorePwd)) {
                        truststorePwdStr = new String(Base64.encodeBase64(encryptionService.encrypt(new String(mmTrustStorePwd).getBytes())))
                                .toCharArray();
                    }
                    mmServerSslClone = new ServerSslConfig(serverSsl.getSslMode(), serverSsl.getTruststore(), truststorePwdStr,
                            serverSsl.isVerifyHostname());
                }

                ClientSslConfig clientSsl = ((DataProtectionSslConfig) dataProtectionConfig).getClientConfig();
                if (clientSsl != null) {
                    char[] keystorePwdStr = clientSsl.getStorePassword();
                    char[] keyPwdStr = clientSsl.getKeyPassword();
                    if (!ArrayUtils.isEmpty(mmKeyStorePwd)) {
                        keystorePwdStr = new String(Base64.encodeBase64(encryptionService.encrypt(new String(mmKeyStorePwd).getBytes())))
                                .toCharArray();
                    }

                    if (!ArrayUtils.isEmpty(mmKeyPwd)) {
                        keyPwdStr = new String(Base64.encodeBase64(encryptionService.encrypt(new String(mmKeyPwd).getBytes()))).toCharArray();
                    }

                    mmClientSslClone = new ClientSslConfig(clientSsl.getSslMode(), clientSsl.getKeystore(), keystorePwdStr, keyPwdStr);
                }

                dataProtectionConfig = new DataProtectionSslConfig(mmServerSslClone, mmClientSslClone, ((DataProtectionSslConfig) dataProtectionConfig).getHostName());
            }
        }

        // Directories, thread count, batch size and character sets are copied as read.
        ConfigInfo clone = new ConfigInfo(config.getInputDirectory(), config.getOutputDirectory(), config.getThreadCount(), config.getBatchSize(), vtsClone,
                vaeClone, cryptoClone, dataProtectionConfig, config.getCharacterSets());

        ConfigUtil.toJsonFile(clone, configfile, null);
        logger.info("Encrypted passwords stored in config file {}", configfile);
    }

    /**
     * @param charsetname name of charset in config file
     * @return String value of charset range
     */
    public String getCharset(String charsetname) {
        // Checks the cache first and scans the config only on a miss. Unlike
        // CharacterSetService.getCharset, a name that cannot be resolved is not answered with "".
        String charset = charsetMap.get(charsetname);
        if (charset == null) {
            charset = "";
            List<Map<String, List>> charsetList = getConfig().getCharacterSets();

            if (charsetList != null) {
                int i = 0;
                Set<String> characterSet = new LinkedHashSet<>();
                // Entries without the name are skipped. The first entry that has it is expanded
                // and ends the loop, so later entries with the same name are ignored. Ranges
                // "61-63" and "62-64" merge to "abcd", because repeated characters are dropped in
                // first-seen order.
                while (i < charsetList.size()) {
                    if (charsetList.get(i).get(charsetname) == null) {
                        i++;
                        continue;
                    }

                    List<String> charsetRange = charsetList.get(i).get(charsetname);

                    for (String range : charsetRange) {
                        characterSet.addAll(Arrays.asList(expandCharsetRange(range).split("")));
                    }

                    charset = String.join("", characterSet);
                    charsetMap.put(charsetname, charset);
                    break;
                }

                // No range was found, so the name itself is returned and cached as the literal
                // charset.
                if (StringUtils.isEmpty(charset)) {
                    logger.warn("Charset name '" + charsetname + "' not found in config file. Using specified string as charset");
                    charsetMap.put(charsetname, charsetname);
                    return charsetname;
                } else {
                    return charset;
                }
            } else {
                // The same literal fallback applies when the config has no character-set list at
                // all.
                logger.warn("Charset name '" + charsetname + "' not found in config file. Using specified string as charset");
                charsetMap.put(charsetname, charsetname);
                return charsetname;
            }
        } else {
            return charset;
        }
    }

    /**
     * Expands a hexadecimal code point range such as "41-5A" into the characters it covers.
     */
    public static String expandCharsetRange(String range) {
        // Only tokens[0] and tokens[1] are read, as hex: "41-44" gives 65 to 68 and a 4-char array
        // "ABCD". An end below start makes the size negative, so the array creation throws
        // NegativeArraySizeException.
        String[] tokens = range.split("-");
        int start = Integer.parseInt(tokens[0], 16);
        int end = Integer.parseInt(tokens[1], 16);

        char charset[] = new char[end - start + 1];
        int j = 0;
        for (int i = start; i <= end; i++) {
            charset[j] = (char) i;
            j++;
        }
        return new String(charset);

    }

}

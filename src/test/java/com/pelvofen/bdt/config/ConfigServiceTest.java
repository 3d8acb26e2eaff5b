/*
 * Starts the program's Spring context from bdt-cli.xml once, with bdt.home and config.file
 * pointing into a temporary home. The tests call ConfigService for saving, validating, resolving
 * character sets and adding passwords, and call ConfigValidator directly. submitted builds a
 * ConfigInfo from JSON with fixed directories and a VAE section, and decrypt reverses a stored
 * password through Base64 and DecryptionService. The system properties are cleared after all
 * tests.
 */
package com.pelvofen.bdt.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvofen.bdt.BdtHome;
import com.pelvofen.bdt.crypt.DecryptionService;
import com.pelvofen.bdt.dto.config.ConfigInfo;
import com.pelvofen.bdt.dto.config.DataProtectionSslConfig;
import com.pelvofen.bdt.dto.config.VtsConfig;
import com.pelvofen.bdt.util.ConfigUtil;
import com.pelvofen.bdt.util.VbtException;

import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** ConfigService and ConfigValidator in the program's own Spring context (bdt-cli.xml), on a temporary home. */
public class ConfigServiceTest {

    /**
     * Both SSL sides use DEFAULT mode, and the string is reused inside each VTS section.
     */
    static final String SSL = "\"ssl\": {\"server\": {\"sslmode\": \"DEFAULT\"}, \"client\": {\"sslmode\": \"DEFAULT\"}}";

    @TempDir
    static Path dir;
    static BdtHome home;
    static ClassPathXmlApplicationContext context;
    static ConfigService configService;

    @BeforeAll
    static void startContext() throws Exception {
        home = new BdtHome(dir);
        // The digits character set is the one that undefinedCharsetNameIsTheCharset expects to
        // resolve to 0123456789.
        home.config("\"characterSets\": [{\"digits\": [\"30-39\"]}]");
        // These properties are set before the context is created.
        System.setProperty("bdt.home", dir.toString());
        System.setProperty("config.file", home.path("conf/bdt.config").toString());
        context = new ClassPathXmlApplicationContext("bdt-cli.xml");
        configService = context.getBean(ConfigService.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
        System.clearProperty("bdt.home");
        System.clearProperty("config.file");
    }

    /** A submitted VTS password is saved encrypted; a config file that cannot be written fails the save. */
    @Test
    public void saveConfigEncryptsAndFailsOnWriteError() throws Exception {
        // A batch size of 10 passes validation, and the submitted VTS password is plain text.
        configService.saveConfig(submitted(10, "\"vts\": {\"userName\": \"bdt\", \"password\": \"secret\", " + SSL + "}"));
        assertFalse(home.read("conf/bdt.config").contains("secret"));
        // readConfig returns the stored Base64 ciphertext, which decrypt turns back into the
        // original password.
        assertEquals("secret", decrypt(configService.readConfig().getVts().getPassword()));

        // Pointing config.file at a directory makes the write fail, and the next line puts the
        // path back for the other tests.
        System.setProperty("config.file", dir.toString());
        assertThrows(VbtException.class, () -> configService.saveConfig(submitted(10, "\"vts\": {\"userName\": \"bdt\", " + SSL + "}")));
        System.setProperty("config.file", home.path("conf/bdt.config").toString());
    }

    /** validate checks the config it is given, not the live one. */
    @Test
    public void validateChecksTheGivenConfig() {
        // With a batch size of 0, the errors name that value, which shows the submitted config is
        // checked rather than the file on disk.
        String[] errors = configService.validate(submitted(0, "\"vts\": null")).getErrors();
        assertTrue(Arrays.toString(errors).contains("Invalid batch size 0"), Arrays.toString(errors));
    }

    /** A name that no character set defines is its own character set, on every call. */
    @Test
    public void undefinedCharsetNameIsTheCharset() {
        // A defined name expands to its set, while an undefined name is returned as it stands.
        assertEquals("0123456789", configService.getCharset("digits"));
        assertEquals("abc", configService.getCharset("abc"));
        // The second lookup of the same undefined name must give the same result.
        assertEquals("abc", configService.getCharset("abc"));
    }

    /** -e stores a VTS password where the file has none, and the key store passwords of a client-only SSL login. */
    @Test
    public void addPasswordsWithoutVtsPasswordOrServerSsl() throws Exception {
        // The file's VTS section has no password, and its data-protection login is client-side
        // only, with SPECIFY_SSL_CERT and a key store path.
        String file = home.write("conf/pw.config", "{\"vts\": {\"userName\": \"bdt\", " + SSL + "}, \"dataProtectionConfig\": "
                + "{\"@type\": \"user_certificate\", \"client\": {\"sslmode\": \"SPECIFY_SSL_CERT\", \"keystore\": \"ks.p12\"}}}").toString();
        // Only the third argument (the VTS password) and the ninth and tenth (key store and key
        // passwords) are given; the last argument is the file to update.
        configService.addPasswords(null, null, "vtspw".toCharArray(), null, null, null, null, null, "ksp".toCharArray(),
                "kp".toCharArray(), file);
        ConfigInfo config = ConfigUtil.fromJsonFile(file);
        assertEquals("vtspw", decrypt(config.getVts().getPassword()));
        DataProtectionSslConfig ssl = (DataProtectionSslConfig) config.getDataProtectionConfig();
        // The store and key passwords come back as char arrays, so they are turned into Strings
        // before decrypting.
        assertEquals("ksp", decrypt(new String(ssl.getClientConfig().getStorePassword())));
        assertEquals("kp", decrypt(new String(ssl.getClientConfig().getKeyPassword())));
    }

    /** A VTS section without a password is reported as an empty password, not a crash. */
    @Test
    public void missingVtsPasswordIsAnError() {
        ConfigInfo config = submitted(10, "\"vts\": {\"userName\": \"bdt\"}");
        // A new ConfigValidator outside Spring is enough here, and only the presence of the VTS
        // password message is checked.
        String[] errors = new ConfigValidator().validate(config, false, true, false, false).getErrorMessages();
        assertTrue(Arrays.toString(errors).contains("Invalid VTS password."), Arrays.toString(errors));
    }

    private static ConfigInfo submitted(int batchSize, String vts) {
        // The in and out paths come from the home. The VAE section names a library file that does
        // not exist, so tests check for specific messages rather than an empty error list.
        return ConfigUtil.fromJson("{\"inputDirectory\": \"" + home.path("in") + "\", \"outputDirectory\": \"" + home.path("out")
                + "\", \"threadCount\": 2, \"batchSize\": " + batchSize + ", \"vae\": {\"@type\": \"VAE\", \"pin\": \"1234\", \"libPath\": \"none.p12\"}, " + vts + "}");
    }

    private static String decrypt(String stored) throws Exception {
        // The stored value is decoded from Base64 before DecryptionService decrypts it.
        return new String(DecryptionService.decrypt(Base64.decodeBase64(stored.getBytes())));
    }
}

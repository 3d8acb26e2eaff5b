package com.pelvofen.bdt.jce;

import com.ingrian.internal.config.Config;
import com.ingrian.internal.ilc.IngrianLogService;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;
import com.pelvofen.bdt.CryptoOperation;
import com.pelvofen.bdt.crypt.DecryptionService;
import com.pelvofen.bdt.dto.config.JceConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Security;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to start-up, closedown, find key for secured jce system
 *
 */
public class JceHelper {

    private static final Logger logger = LoggerFactory.getLogger(JceHelper.class);

    /**
     * checks whether a file is available in particular path and returns boolean value.
     * 
     * @param filePath
     * @return {@link Boolean}
     */
    public static boolean isFileExist(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * returns the key specified by keyName
     * 
     * @param session
     * @param keyName
     * @return {@link NAEKey}
     */
    public static NAEKey findKey(NAESession session, String keyName) {
        return NAEKey.getSecretKey(keyName, session);
    }

    /**
     * returns name of property file to connect to jce
     * 
     * @return {@link String}
     * @throws UnsupportedEncodingException
     */
    public static String getIngrianPropertyFilePath() throws UnsupportedEncodingException {

        // first get pattern for matching a String that begins with "file://"
        String filePattern = "file:" + File.separator + File.separator + "*";
        Pattern urlStart = Pattern.compile(filePattern);
        // An explicitly set system property takes precedence. The jar-relative lookup runs only
        // when it is unset.
        String propertyFilePath = System.getProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename");

        if (propertyFilePath == null) {
            String cname = Config.class.getName().replace(".", "/") + ".class";
            // The resource URL of a class inside a jar has the form "jar:file:...!/...", so the
            // text before "!" names the jar. Without a "!", substring throws.
            String uri = URLDecoder.decode(Config.class.getClassLoader().getResource(cname).toString(), "UTF-8");
            File jarFile = new File(uri.substring(0, uri.indexOf("!")));
            String propPath = jarFile.getParentFile().getPath() + File.separator + "IngrianNAE.properties";
            // Example: "jar:file:/opt/lib/x.jar" gives propPath
            // "jar:file:/opt/lib/IngrianNAE.properties". find() matches "file:/", which yields
            // "/opt/lib/IngrianNAE.properties".
            Matcher mat = urlStart.matcher(propPath);

            /*
             * Find if propPath begins with "file://" string. If it does it is a URI string not a
             * file system file path. If it is a URI string, go past the "file://.." and remove it.
             * It is now a file system file path.
             */

            if (mat.find()) {
                propertyFilePath = File.separator + propPath.substring(mat.end());
            }
        }
        // A path with no "file:" prefix is returned unchanged.
        return propertyFilePath;
    }

    /**
     * returns the pelvofen session authorised with valid credentials
     * 
     * @return {@link NAESession}
     * 
     */
    public static NAESession startUp(String username, char[] password) throws Exception {
        // This overrides any earlier value of the property, so later calls to
        // getIngrianPropertyFilePath return this path. If BDT_HOME is unset, the path starts with
        // "null".
        System.setProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename",
                System.getenv("BDT_HOME") + "/conf/bdt.properties");
        IngrianLogService logService = new CryptoOperation();
        // Security.addProvider does nothing when a provider of the same name is already installed,
        // so repeated start-ups keep the first one.
        Security.addProvider(new IngrianProvider(logService));
        return NAESession.getSession(username, password);
    }

    /**
     * returns the pelvofen session authorised with valid credentials
     * 
     * @return {@link NAESession}
     * 
     */
    public static NAESession startUp(JceConfig config) throws Exception {
        // The stored password is Base64 text of an encrypted value. It is decoded and then
        // decrypted before use.
        return startUp(config.getUsername(), new String(DecryptionService.decrypt(Base64.getDecoder().decode(new String(config.getPassword()).getBytes()))).toCharArray());
    }

    /**
     * closes pelvofen session
     * 
     * @param session
     * @throws Exception
     */
    public static void closeDown(NAESession session) throws Exception {
        // A null session is ignored, so callers can pass a failed start-up result.
        if (session != null) {
            session.closeSession();
        }
    }

    /**
     * tests the valid user credential to issue a valid session
     * 
     * @param config
     * @throws Exception
     */
    public static void testConnection(JceConfig config) throws Exception {
        NAESession session = startUp(config);
        if (session != null) {
            logger.info("NAE JCE connection successful.");
        }
        closeDown(session);
    }

    /**
     * returns the encryption key specified by keyName
     * 
     * @param keyName
     * @param config
     * @return {@link NAEKey}
     * @throws Exception
     */
    public static NAEKey findKey(String keyName, JceConfig config) throws Exception {
        // Each call authenticates a new session just for this lookup.
        NAESession session = JceHelper.startUp(config);
        return findKey(session, keyName);
    }
}

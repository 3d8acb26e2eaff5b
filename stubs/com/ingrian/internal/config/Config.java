// Stand-in for the key-manager client API's configuration class (com.ingrian.internal.config.Config).
// The stand-in reads one property of its own from the API's properties file:
//   KeyStore_Path  path of the PKCS12 key store that NAESession opens; a relative path is taken
//                  relative to the directory of the properties file.
// The properties file is named by the system property
// com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename (JceHelper sets it to
// $BDT_HOME/conf/bdt.properties).
package com.ingrian.internal.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings of the client API from its properties file.
 */
public class Config {

    private static final String PROPERTIES_FILE_PROPERTY = "com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename";
    private static final String KEY_STORE_PATH = "KeyStore_Path";

    /**
     * Returns the PKCS12 key store named by KeyStore_Path in the properties file. A relative path
     * is resolved against the properties file's directory.
     */
    public static File getKeyStoreFile() throws IOException {
        String fileName = System.getProperty(PROPERTIES_FILE_PROPERTY);
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new IOException("System property " + PROPERTIES_FILE_PROPERTY + " is not set");
        }
        File propertiesFile = new File(fileName);
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(propertiesFile)) {
            properties.load(in);
        }
        String path = properties.getProperty(KEY_STORE_PATH);
        if (path == null || path.trim().isEmpty()) {
            throw new IOException("Property " + KEY_STORE_PATH + " is not set in " + propertiesFile);
        }
        File keyStore = new File(path.trim());
        if (!keyStore.isAbsolute()) {
            keyStore = new File(propertiesFile.getAbsoluteFile().getParentFile(), path.trim());
        }
        return keyStore;
    }
}

package com.pelvofen.bdt.vae;

import com.pelvofen.bdt.config.CharacterSetService;
import com.pelvofen.bdt.crypt.DecryptionService;
import com.pelvofen.bdt.dto.config.VaeConfig;
import com.pelvofen.bdt.util.VbtException;
import com.pelvofen.pkcs11.wrapper.CK_ATTRIBUTE;
import com.pelvofen.pkcs11.wrapper.PKCS11;
import com.pelvofen.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Helper class to do the following
 *  check if VAE is installed
 *  It holds the HEADER constants used to determine if config is ENCRYPTHEADER or DECRYPTHEADER
 *
 */
public class VaeHelper {

    /**
     * Default library locations, probed by getPKCS11LibPath only when neither the argument nor
     * VPKCS11LIBPATH gives a path.
     */
    public static final String UnixInstallPath = "/opt/pelvofen/DataSecurityExpert/agent/pkcs11/lib/libvorpkcs11.so";
    public static final String WinX86InstallPath = "C:\\Program Files (x86)\\Pelvofen\\DataSecurityExpert\\Agent\\pkcs11\\bin\\vorpkcs11.dll";
    public static final String WinX64InstallPath = "C:\\Program Files\\Pelvofen\\DataSecurityExpert\\Agent\\pkcs11\\bin\\vorpkcs11.dll";

    /**
     * Mechanism flags are OR-ed together, and each header version is its own bit, so
     * CKM_THALES_ALLHDR is 0x07000000.
     */
    public static long CKM_VENDOR_DEFINED = 0x80000000l;
    public static long CKM_THALES_V27HDR = 0x04000000l;
    public static long CKM_THALES_V21HDR = 0x02000000l;
    public static long CKM_THALES_V15HDR = 0x01000000l;
    public static long CKM_THALES_ALLHDR = CKM_THALES_V15HDR | CKM_THALES_V21HDR | CKM_THALES_V27HDR;
    public static long CKM_THALES_BASE64 = 0x08000000l;

    /**
     * 0x80000000 | 0x00004002 gives 0x80004002.
     */
    public static long CKM_THALES_FF1 = CKM_VENDOR_DEFINED | 0x00004002l;
    private static final Logger logger = LoggerFactory.getLogger(VaeHelper.class);

    public static boolean isFileExist(String filePath){
        return new File(filePath).exists();
    }
    /*
     * find the key by its label
     */
    public static long findKey(Vpkcs11Session session, String keyName){
        // attribute type 3 is CKA_LABEL
        CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(3L, keyName)};

        try {
            // Ends any search left open on this session first, because PKCS#11 refuses
            // C_FindObjectsInit while another find operation is active. Without an open search the
            // call fails (CKR_OPERATION_NOT_INITIALIZED), which leaves nothing to end.
            try {
                session.p11.C_FindObjectsFinal(session.sessionHandle);
            } catch (PKCS11Exception e) {
                // no search was open
            }
            session.p11.C_FindObjectsInit(session.sessionHandle, attrs);
            // Asks for at most one handle, so when several keys share the label only the first
            // match is returned.
            long[] keyID = session.p11.C_FindObjects(session.sessionHandle, 1);
            session.p11.C_FindObjectsFinal(session.sessionHandle);
            if (keyID.length > 0){
                return keyID[0];
            }
        } catch (PKCS11Exception e) {
            logger.error(e.getMessage(), e);
        } catch (Exception e) {
            logger.error("Exception thrown.");
            logger.error(e.getMessage(), e);
        }
        // 0 means both "no key with this label" and "the lookup failed"; the error is only logged.
        return 0;
    }

    /**
     * Resolution order is the explicit argument, then VPKCS11LIBPATH, then the default install
     * path for the OS. Only the environment value and the defaults are checked for existence; the
     * argument is returned as given.
     */
    public static String getPKCS11LibPath(String libPath) {
        String path = null;
        if(libPath != null && !libPath.equals("")) {
            path = libPath;
        } else {
            path = System.getenv("VPKCS11LIBPATH");
            if (path != null && !path.equals("")){
                if(!isFileExist(path)){
                    throw new VbtException("VPKCS11LIBPATH point to a file that does not exist: " + path);
                }
            } else {
                String osName = System.getProperty("os.name");
                if(osName.contains("Windows")) {
                    // On Windows the 64-bit location wins when both exist.
                    if(isFileExist(VaeHelper.WinX64InstallPath)) {
                        path = VaeHelper.WinX64InstallPath;
                    } else if(isFileExist(VaeHelper.WinX86InstallPath)) {
                        path = VaeHelper.WinX86InstallPath;
                    }
                } else {
                    if(isFileExist(VaeHelper.UnixInstallPath)) {
                        path = VaeHelper.UnixInstallPath;
                    }
                }
                if (path == null || path.equals("")) {
                    throw new VbtException("Cannot find PKCS11 library, please install key agent. ");
                }
            }
        }
        return path;
    }

    /*
     * start the session
     */
    public static Vpkcs11Session startUp(String libPath, char[] pin) throws Exception {
        Vpkcs11Session session = new Vpkcs11Session();
        session.p11 = PKCS11.getInstance(getPKCS11LibPath(libPath),
                               "C_GetFunctionList", null, false);
        long[] slots = session.p11.C_GetSlotList(false);
        // The session is always opened on the first slot reported; an empty slot list throws
        // ArrayIndexOutOfBoundsException.
        session.sessionHandle = session.p11.C_OpenSession(slots[0], 0, null, null);
        // user type 1 is CKU_USER
        session.p11.C_Login(session.sessionHandle, 1L, pin);
        return session;
    }

    /*
     * start the session
     */
    public static Vpkcs11Session startUp(VaeConfig config) throws Exception {
        // The stored pin is Base64 text of an encrypted value. It is decoded, decrypted and turned
        // into chars before login.
        return startUp(config.getLibPath(),
               new String(DecryptionService.decrypt(
                       Base64.getDecoder().decode(
                               new String(config.getPin()).getBytes())))
                .toCharArray());
    }
    /*
     * close the session
     */
    public static void closeDown(Vpkcs11Session session) throws Exception {
        if (session != null) {
            // Logs out before closing the session; a null session is ignored.
            session.p11.C_Logout(session.sessionHandle);
            session.p11.C_CloseSession(session.sessionHandle);
        }
    }

    /**
     * Opens and closes a session only to prove login works; any failure propagates to the caller.
     */
    public static void testConnection(VaeConfig config) throws Exception {
        Vpkcs11Session session = startUp(config);
        closeDown(session);
    }
    /**
     * find the key with the given name
     * @param keyName name of the key to find
     * @param config VAE configuration used to open the session
     * @return the key handle, or 0 if not found
     * @throws Exception
     */
    public static long findKey(String keyName, VaeConfig config) throws Exception {
        Vpkcs11Session session = startUp(config);
        try {
            return findKey(session, keyName);
        } finally {
            closeDown(session);
        }
    }
    /*
     * the characters of a named character set; a name with no configured ranges is itself the alphabet
     */
    public static String getCharacterSet(String charsetname) {
        return StringUtils.defaultIfEmpty(CharacterSetService.getCharset(charsetname), charsetname);
    }
    /*
     * remove all the characters not in the valid character set and return a new string
     */
    public static String removeNonCharsetChars(String value, String charset) {
        if (StringUtils.isEmpty(value) || StringUtils.isEmpty(charset)) {
            return value;
        }
        char[] result = new char[value.length()];
        int charCount = 0;
        for (int i = 0; i < value.length(); i++) {
            if (charset.indexOf(value.charAt(i)) != -1) {
                result[charCount] = value.charAt(i);
                charCount++;
            }
        }
        return new String(result, 0, charCount);
    }
    /*
     * put the non-charset chars back into original value and return replaced value in a new string
     */
    public static String putNonCharsetChars(String originalValue, String newValue, String charset) {
        if (StringUtils.isEmpty(originalValue) || StringUtils.isEmpty(newValue) || StringUtils.isEmpty(charset)) {
            return originalValue;
        }
        char[] result = new char[originalValue.length()];
        int charCount = 0;
        for (int i = 0; i < originalValue.length(); i++) {
            if (charset.indexOf(originalValue.charAt(i)) == -1) {
                // copy from input
                result[i] = originalValue.charAt(i);
            } else {
                result[i] = newValue.charAt(charCount);
                charCount++;
            }
        }
        return new String(result, 0, originalValue.length());
    }

    /**
     * Encryption writes exactly the chosen header version. For example V1_5 gives 0x81000000. A
     * null header gives 0.
     */
    public static long getEncHeaderConstant(Header header) {
        if (header == null) {
            return 0;
        }
        switch (header) {
            case V1_5:
                return CKM_THALES_V15HDR | CKM_VENDOR_DEFINED;
            case V1_5_Base64:
                return CKM_THALES_V15HDR | CKM_THALES_BASE64 | CKM_VENDOR_DEFINED;
            case V2_1:
                return CKM_THALES_V21HDR | CKM_VENDOR_DEFINED;
            case V2_7:
                return CKM_THALES_V27HDR | CKM_VENDOR_DEFINED;
            case ALL:
                return CKM_THALES_ALLHDR | CKM_VENDOR_DEFINED;
            default:
                return 0;
        }
    }
    /**
     * Decryption accepts every header version, so data written with any of them can be read back.
     * V1_5_Base64 also adds the Base64 flag, giving 0x8F000000.
     */
    public static long getDecHeaderConstant(Header header) {
        if (header == null) {
            return 0;
        }
        switch (header) {
            case V1_5:
                return CKM_THALES_ALLHDR | CKM_VENDOR_DEFINED;
            case V1_5_Base64:
                return CKM_THALES_V15HDR | CKM_THALES_BASE64 | CKM_VENDOR_DEFINED | CKM_THALES_ALLHDR;
            case V2_1:
                return CKM_THALES_ALLHDR | CKM_VENDOR_DEFINED;
            case V2_7:
                return CKM_THALES_ALLHDR | CKM_VENDOR_DEFINED;
            case ALL:
                return CKM_THALES_ALLHDR | CKM_VENDOR_DEFINED;
            default:
                return 0;
        }
    }

    public static boolean isFF1Enabled(Vpkcs11Session session) {
        try {
            long[] slots = session.p11.C_GetSlotList(false);
            // Succeeds only if the first slot knows the FF1 mechanism; the returned info is not
            // used.
            session.p11.C_GetMechanismInfo(slots[0], CKM_THALES_FF1);
            return true;
        } catch (PKCS11Exception e) {
            // error code 112 is CKR_MECHANISM_INVALID
            if (e.getErrorCode() == 112L) {
                return false;
            } else {
                logger.error(e.getMessage(), e);
                return false;
            }
        }
    }
    /*
     * Trim valid characters from input value
     *  with keepleft and keepright count, trim from the middle
     */
    public static String trimLeftRightChars(String value, int keepleft, int keepright) {
        if (value == null || value.length() <= 0) {
            return value;
        }

        int len = value.length();
        if (keepleft + keepright >= len) {
            return "";
        } else {
            return value.substring(keepleft, len - keepright);
        }
    }


    /*
     * Put the valid characters back in input values
     *  put back valid chars into input value which has had keepleft and keepright chars trimmed out
     */
    public static String putLeftRightChars(String value, String trimmedValue, int keepleft, int keepright) {
        if (value == null || value.length() <= 0) {
            return trimmedValue;
        }

        int len = value.length();
        if (keepleft + keepright >= len) {
            return trimmedValue;
        } else {
            return value.substring(0, keepleft) + trimmedValue + value.substring(value.length() - keepright);
        }
    }
}

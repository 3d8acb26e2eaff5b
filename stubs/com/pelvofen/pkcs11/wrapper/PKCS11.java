/*
 * Stand-in for the PKCS#11 wrapper's PKCS11 class, i.e. for the encryption agent's native PKCS#11
 * library as com.pelvofen.bdt.vae (VaeHelper, AesCbcPad, AesCtr, FF1, Fpe) drives it. Only the calls
 * vae/* makes are here.
 *
 * The "library path" handed to getInstance is a PKCS12 key store holding AES keys, made e.g. with
 *   keytool -genseckey -keyalg AES -keysize 256 -storetype PKCS12 -keystore vae.p12 -storepass <pin> -alias <key name>
 * C_Login opens it with the PIN; keys are found by label (the alias; PKCS12 stores aliases in lower
 * case, so labels match regardless of case). There is one slot. Mechanisms:
 *   0x1085 AES-CBC-PAD and 0x1086 AES-CTR (javax.crypto; parameter: the 16-byte IV), optionally with
 *          the vendor bit 0x80000000 and header flags 0x0F000000 (see addHeader for the header);
 *   0x80004002 FF1 and 0x80004001 FPE (parameter layouts as vae/FF1 and vae/Fpe write them), both done
 *          as NIST FF1 over the given alphabet by Bouncy Castle's FPEFF1Engine. Bouncy Castle refuses
 *          inputs with fewer than 1,000,000 possible values (e.g. under 6 digits), which fail here with
 *          CKR_DATA_LEN_RANGE.
 */
package com.pelvofen.pkcs11.wrapper;

import static com.pelvofen.pkcs11.wrapper.PKCS11Exception.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One loaded "library": its sessions and the login state, which like in PKCS#11 is shared by all
 * sessions of the instance and ends with C_Logout or when the last session is closed.
 */
public class PKCS11 {

    private static final Logger logger = LoggerFactory.getLogger(PKCS11.class);

    private static final long SLOT_ID = 1L;
    private static final long CKU_USER = 1L;
    private static final long CKA_LABEL = 3L;

    private static final long CKM_AES_CBC_PAD = 0x1085L;
    private static final long CKM_AES_CTR = 0x1086L;
    private static final long CKM_FPE = 0x80004001L;
    private static final long CKM_FF1 = 0x80004002L;
    private static final long CKM_VENDOR_DEFINED = 0x80000000L;
    private static final long HDR_V15 = 0x01000000L;
    private static final long HDR_V21 = 0x02000000L;
    private static final long HDR_V27 = 0x04000000L;
    private static final long HDR_BASE64 = 0x08000000L;
    private static final long HDR_VERSIONS = HDR_V15 | HDR_V21 | HDR_V27;

    /**
     * Header the stand-in puts in front of AES cipher text: 'P' 'V' 'H', major and minor version,
     * then the cipher text length (4 bytes, big-endian).
     */
    private static final byte[] HEADER_MAGIC = {'P', 'V', 'H'};
    private static final int HEADER_LENGTH = 9;

    /**
     * Key handles by label and back. They are shared by all instances, so a label keeps its handle
     * for the life of the process (Vae caches handles by key name across sessions).
     */
    private static final Map<String, Long> keyHandles = new ConcurrentHashMap<>();
    private static final Map<Long, String> keyLabels = new ConcurrentHashMap<>();
    private static final AtomicLong nextKeyHandle = new AtomicLong(1);
    private static final AtomicLong nextSessionHandle = new AtomicLong(1);

    private final File keyStoreFile;
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    /**
     * the logged-in user's keys by (lower case) label; null while nobody is logged in
     */
    private volatile Map<String, SecretKey> keys;

    private PKCS11(File keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    /**
     * "Loads the library": the path names the PKCS12 key store. The function list name, init
     * arguments and omitInitialize flag have nothing to act on in the stand-in.
     * @throws IOException if the file does not exist or cannot be read
     */
    public static PKCS11 getInstance(String pkcs11ModulePath, String getFunctionListName, Object pInitArgs,
                                     boolean omitInitialize) throws IOException {
        File file = new File(pkcs11ModulePath);
        if (!file.isFile() || !file.canRead()) {
            throw new IOException("PKCS#11 library (key store) not found or not readable: " + pkcs11ModulePath);
        }
        return new PKCS11(file);
    }

    /**
     * @return the single slot
     */
    public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
        return new long[]{SLOT_ID};
    }

    /**
     * Only tells whether the mechanism is supported: fails with CKR_MECHANISM_INVALID (112) if not.
     */
    public void C_GetMechanismInfo(long slotID, long type) throws PKCS11Exception {
        checkSlot(slotID);
        if (type != CKM_FF1 && type != CKM_FPE && aesMechanism(type) == 0) {
            throw new PKCS11Exception(CKR_MECHANISM_INVALID, String.format("0x%08X", type));
        }
    }

    public long C_OpenSession(long slotID, long flags, Object pApplication, Object notify) throws PKCS11Exception {
        checkSlot(slotID);
        long handle = nextSessionHandle.getAndIncrement();
        sessions.put(handle, new Session());
        return handle;
    }

    public synchronized void C_CloseSession(long hSession) throws PKCS11Exception {
        if (sessions.remove(hSession) == null) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID, null);
        }
        if (sessions.isEmpty()) {
            keys = null;
        }
    }

    /**
     * Opens the key store with the PIN; a wrong PIN fails with CKR_PIN_INCORRECT.
     */
    public synchronized void C_Login(long hSession, long userType, char[] pin) throws PKCS11Exception {
        session(hSession);
        if (userType != CKU_USER) {
            throw new PKCS11Exception(CKR_USER_TYPE_INVALID, "user type " + userType);
        }
        if (keys != null) {
            throw new PKCS11Exception(CKR_USER_ALREADY_LOGGED_IN, null);
        }
        if (pin == null) {
            throw new PKCS11Exception(CKR_ARGUMENTS_BAD, "no PIN");
        }
        keys = loadKeys(pin);
        logger.debug("Logged in to {}, {} secret key(s)", keyStoreFile, keys.size());
    }

    public synchronized void C_Logout(long hSession) throws PKCS11Exception {
        session(hSession);
        if (keys == null) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN, null);
        }
        keys = null;
    }

    /**
     * Starts a search. The only attribute understood is CKA_LABEL; keys are seen only when logged in.
     */
    public void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] pTemplate) throws PKCS11Exception {
        Session session = session(hSession);
        boolean byLabel = false;
        String label = null;
        if (pTemplate != null) {
            for (CK_ATTRIBUTE attribute : pTemplate) {
                if (attribute.type != CKA_LABEL) {
                    throw new PKCS11Exception(CKR_ATTRIBUTE_TYPE_INVALID, "attribute type " + attribute.type);
                }
                byLabel = true;
                label = labelText(attribute.pValue);
            }
        }
        Deque<Long> found = new ArrayDeque<>();
        Map<String, SecretKey> current = keys;
        if (current != null) {
            for (String alias : new TreeSet<>(current.keySet())) {
                if (!byLabel || (label != null && alias.equals(label.toLowerCase(Locale.ENGLISH)))) {
                    found.add(handleFor(alias));
                }
            }
        }
        synchronized (session) {
            if (session.found != null) {
                throw new PKCS11Exception(CKR_OPERATION_ACTIVE, "a search is already open");
            }
            session.found = found;
        }
    }

    /**
     * @return up to ulMaxObjectCount handles not returned yet by this search
     */
    public long[] C_FindObjects(long hSession, long ulMaxObjectCount) throws PKCS11Exception {
        Session session = session(hSession);
        synchronized (session) {
            if (session.found == null) {
                throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED, "no open search");
            }
            int count = (int) Math.max(0, Math.min(ulMaxObjectCount, session.found.size()));
            long[] handles = new long[count];
            for (int i = 0; i < count; i++) {
                handles[i] = session.found.poll();
            }
            return handles;
        }
    }

    /**
     * Ends the open search; without one it fails with CKR_OPERATION_NOT_INITIALIZED, as PKCS#11 does.
     */
    public void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
        Session session = session(hSession);
        synchronized (session) {
            if (session.found == null) {
                throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED, "no open search");
            }
            session.found = null;
        }
    }

    /**
     * An encryption left open (e.g. after only the length query) is replaced.
     */
    public void C_EncryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
        Session session = session(hSession);
        synchronized (session) {
            session.encrypt = null;
            session.encrypt = new Operation(transform(pMechanism, key(hKey), true));
        }
    }

    /**
     * With a null or zero-length output only returns the output length and the operation stays
     * active; otherwise writes the result at outOfs, ends the operation and returns the length.
     */
    public int C_Encrypt(long hSession, byte[] in, int inOfs, int inLen, byte[] out, int outOfs, int outLen)
            throws PKCS11Exception {
        return crypt(hSession, true, in, inOfs, inLen, out, outOfs, outLen);
    }

    /**
     * A decryption left open (e.g. after only the length query) is replaced.
     */
    public void C_DecryptInit(long hSession, CK_MECHANISM pMechanism, long hKey) throws PKCS11Exception {
        Session session = session(hSession);
        synchronized (session) {
            session.decrypt = null;
            session.decrypt = new Operation(transform(pMechanism, key(hKey), false));
        }
    }

    /**
     * Same calling convention as C_Encrypt.
     */
    public int C_Decrypt(long hSession, byte[] in, int inOfs, int inLen, byte[] out, int outOfs, int outLen)
            throws PKCS11Exception {
        return crypt(hSession, false, in, inOfs, inLen, out, outOfs, outLen);
    }

    private int crypt(long hSession, boolean encrypt, byte[] in, int inOfs, int inLen, byte[] out, int outOfs,
                      int outLen) throws PKCS11Exception {
        Session session = session(hSession);
        synchronized (session) {
            Operation operation = encrypt ? session.encrypt : session.decrypt;
            if (operation == null) {
                throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED, encrypt ? "C_EncryptInit not called" : "C_DecryptInit not called");
            }
            byte[] result;
            try {
                if (in == null || inOfs < 0 || inLen < 0 || inOfs + inLen > in.length) {
                    throw new PKCS11Exception(CKR_ARGUMENTS_BAD, "input range");
                }
                result = operation.run(Arrays.copyOfRange(in, inOfs, inOfs + inLen));
            } catch (PKCS11Exception e) {
                session.end(encrypt);
                throw e;
            }
            if (out == null || outLen == 0) {
                return result.length;
            }
            if (outLen < result.length) {
                throw new PKCS11Exception(CKR_BUFFER_TOO_SMALL, result.length + " bytes needed");
            }
            session.end(encrypt);
            if (outOfs < 0 || outOfs + outLen > out.length) {
                throw new PKCS11Exception(CKR_ARGUMENTS_BAD, "output range");
            }
            System.arraycopy(result, 0, out, outOfs, result.length);
            return result.length;
        }
    }

    private Session session(long hSession) throws PKCS11Exception {
        Session session = sessions.get(hSession);
        if (session == null) {
            throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID, "session " + hSession);
        }
        return session;
    }

    private static void checkSlot(long slotID) throws PKCS11Exception {
        if (slotID != SLOT_ID) {
            throw new PKCS11Exception(CKR_SLOT_ID_INVALID, "slot " + slotID);
        }
    }

    private SecretKey key(long hKey) throws PKCS11Exception {
        Map<String, SecretKey> current = keys;
        if (current == null) {
            throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN, null);
        }
        String label = keyLabels.get(hKey);
        SecretKey key = (label == null) ? null : current.get(label);
        if (key == null) {
            throw new PKCS11Exception(CKR_KEY_HANDLE_INVALID, "key handle " + hKey);
        }
        return key;
    }

    private static long handleFor(String label) {
        return keyHandles.computeIfAbsent(label, l -> {
            long handle = nextKeyHandle.getAndIncrement();
            keyLabels.put(handle, l);
            return handle;
        });
    }

    private static String labelText(Object value) {
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return (value == null) ? null : value.toString();
    }

    /**
     * Reads the secret keys of the PKCS12 key store; the PIN is the store (and key) password.
     */
    private Map<String, SecretKey> loadKeys(char[] pin) throws PKCS11Exception {
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, pin);
            Map<String, SecretKey> loaded = new HashMap<>();
            for (String alias : Collections.list(store.aliases())) {
                if (store.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
                    Key key = store.getKey(alias, pin);
                    loaded.put(alias.toLowerCase(Locale.ENGLISH), (SecretKey) key);
                }
            }
            return loaded;
        } catch (UnrecoverableKeyException e) {
            throw new PKCS11Exception(CKR_PIN_INCORRECT, null);
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new PKCS11Exception(CKR_PIN_INCORRECT, null);
            }
            throw new PKCS11Exception(CKR_DEVICE_ERROR, "cannot read key store " + keyStoreFile + ": " + e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new PKCS11Exception(CKR_DEVICE_ERROR, "cannot read key store " + keyStoreFile + ": " + e.getMessage());
        }
    }

    /**
     * @return CKM_AES_CBC_PAD or CKM_AES_CTR when the type is one of them, alone or with the vendor
     *         bit and at least one header version flag; 0 otherwise
     */
    private static long aesMechanism(long type) {
        long flags = type & (HDR_VERSIONS | HDR_BASE64);
        long base = type & ~(CKM_VENDOR_DEFINED | flags);
        if (base != CKM_AES_CBC_PAD && base != CKM_AES_CTR) {
            return 0;
        }
        boolean vendor = (type & CKM_VENDOR_DEFINED) != 0;
        if (flags == 0 ? vendor : (!vendor || (flags & HDR_VERSIONS) == 0)) {
            return 0;
        }
        return base;
    }

    private static Transform transform(CK_MECHANISM mechanism, SecretKey key, boolean encrypt) throws PKCS11Exception {
        if (mechanism == null) {
            throw new PKCS11Exception(CKR_ARGUMENTS_BAD, "no mechanism");
        }
        long type = mechanism.mechanism;
        byte[] parameter = mechanism.pParameter;
        if (type == CKM_FF1) {
            return ff1(parameter, key, encrypt);
        }
        if (type == CKM_FPE) {
            return fpe(parameter, key, encrypt);
        }
        long base = aesMechanism(type);
        if (base == 0) {
            throw new PKCS11Exception(CKR_MECHANISM_INVALID, String.format("0x%08X", type));
        }
        return aes(base, type & (HDR_VERSIONS | HDR_BASE64), parameter, key, encrypt);
    }

    private static Transform aes(long base, long headerFlags, byte[] iv, SecretKey key, boolean encrypt)
            throws PKCS11Exception {
        if (iv == null || iv.length != 16) {
            throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID, "AES needs a 16-byte IV");
        }
        SecretKeySpec aesKey = aesKey(key);
        IvParameterSpec ivSpec = new IvParameterSpec(iv.clone());
        String transformation = (base == CKM_AES_CBC_PAD) ? "AES/CBC/PKCS5Padding" : "AES/CTR/NoPadding";
        return data -> {
            try {
                Cipher cipher = Cipher.getInstance(transformation);
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, aesKey, ivSpec);
                if (encrypt) {
                    return addHeader(headerFlags, cipher.doFinal(data));
                }
                return cipher.doFinal(removeHeader(headerFlags, data));
            } catch (IllegalBlockSizeException e) {
                throw new PKCS11Exception(CKR_ENCRYPTED_DATA_LEN_RANGE, e.getMessage());
            } catch (BadPaddingException e) {
                throw new PKCS11Exception(CKR_ENCRYPTED_DATA_INVALID, e.getMessage());
            } catch (GeneralSecurityException e) {
                throw new PKCS11Exception(CKR_DEVICE_ERROR, e.getMessage());
            }
        };
    }

    private static SecretKeySpec aesKey(SecretKey key) throws PKCS11Exception {
        byte[] encoded = key.getEncoded();
        if (!"AES".equalsIgnoreCase(key.getAlgorithm()) || encoded == null
                || (encoded.length != 16 && encoded.length != 24 && encoded.length != 32)) {
            throw new PKCS11Exception(CKR_KEY_TYPE_INCONSISTENT, "not an AES key");
        }
        return new SecretKeySpec(encoded, "AES");
    }

    /**
     * Puts the header in front of the cipher text when a header version flag is set. With several
     * versions asked for (Header.ALL) the newest is written. With the Base64 flag the header and
     * cipher text together are turned into Base64 text.
     */
    private static byte[] addHeader(long flags, byte[] cipherText) {
        if ((flags & HDR_VERSIONS) == 0) {
            return cipherText;
        }
        long version = ((flags & HDR_V27) != 0) ? HDR_V27 : ((flags & HDR_V21) != 0) ? HDR_V21 : HDR_V15;
        ByteBuffer out = ByteBuffer.allocate(HEADER_LENGTH + cipherText.length);
        out.put(HEADER_MAGIC);
        if (version == HDR_V15) {
            out.put((byte) 1).put((byte) 5);
        } else if (version == HDR_V21) {
            out.put((byte) 2).put((byte) 1);
        } else {
            out.put((byte) 2).put((byte) 7);
        }
        out.putInt(cipherText.length).put(cipherText);
        return ((flags & HDR_BASE64) != 0) ? Base64.getEncoder().encode(out.array()) : out.array();
    }

    /**
     * Takes the header off when header versions are asked for; its version must be one of them.
     */
    private static byte[] removeHeader(long flags, byte[] data) throws PKCS11Exception {
        if ((flags & HDR_VERSIONS) == 0) {
            return data;
        }
        if ((flags & HDR_BASE64) != 0) {
            try {
                data = Base64.getDecoder().decode(data);
            } catch (IllegalArgumentException e) {
                throw new PKCS11Exception(CKR_ENCRYPTED_DATA_INVALID, "not Base64 text");
            }
        }
        if (data.length < HEADER_LENGTH || data[0] != HEADER_MAGIC[0] || data[1] != HEADER_MAGIC[1]
                || data[2] != HEADER_MAGIC[2]) {
            throw new PKCS11Exception(CKR_ENCRYPTED_DATA_INVALID, "no header");
        }
        int version = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
        long versionFlag = (version == 0x0105) ? HDR_V15 : (version == 0x0201) ? HDR_V21 : (version == 0x0207) ? HDR_V27 : 0;
        if ((flags & versionFlag) == 0) {
            throw new PKCS11Exception(CKR_ENCRYPTED_DATA_INVALID, "header version " + data[3] + "." + data[4] + " not accepted");
        }
        if (ByteBuffer.wrap(data, 5, 4).getInt() != data.length - HEADER_LENGTH) {
            throw new PKCS11Exception(CKR_ENCRYPTED_DATA_LEN_RANGE, "length in header does not match");
        }
        return Arrays.copyOfRange(data, HEADER_LENGTH, data.length);
    }

    /**
     * FF1 parameter (vae/FF1): charset byte length (4), tweak length (4), radix (2), mode (1, UTF = 1),
     * charset (UTF-8), tweak. The charset length and radix are in native byte order, the tweak
     * length big-endian, as the caller's ByteBuffers write them.
     */
    private static Transform ff1(byte[] p, SecretKey key, boolean encrypt) throws PKCS11Exception {
        if (p == null || p.length < 11) {
            throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID, "FF1 parameter too short");
        }
        ByteBuffer b = ByteBuffer.wrap(p);
        int charsetLength = b.order(ByteOrder.nativeOrder()).getInt();
        int tweakLength = b.order(ByteOrder.BIG_ENDIAN).getInt();
        int radix = b.order(ByteOrder.nativeOrder()).getShort() & 0xFFFF;
        int mode = b.get();
        if (mode != 1 || charsetLength < 0 || tweakLength < 0 || 11L + charsetLength + tweakLength != p.length) {
            throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID, "bad FF1 parameter layout");
        }
        int[] alphabet = alphabet(Arrays.copyOfRange(p, 11, 11 + charsetLength), radix);
        return formatPreserving(alphabet, Arrays.copyOfRange(p, 11 + charsetLength, p.length), key, encrypt);
    }

    /**
     * FPE parameter (vae/Fpe), either ASCII: tweak (8), charset length (1), charset; or UTF: tweak (8),
     * unicode flag (1) = 1, format mode (1) = 1, radix (2), charset byte length (4), charset (UTF-8);
     * radix and length in native byte order.
     */
    private static Transform fpe(byte[] p, SecretKey key, boolean encrypt) throws PKCS11Exception {
        if (p == null || p.length < 9) {
            throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID, "FPE parameter too short");
        }
        byte[] tweak = Arrays.copyOfRange(p, 0, 8);
        if (p.length == 9 + (p[8] & 0xFF)) {
            byte[] charset = Arrays.copyOfRange(p, 9, p.length);
            for (byte c : charset) {
                if (c < 0) {
                    throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID, "ASCII mode needs an ASCII character set");
                }
            }
            return formatPreserving(alphabet(charset, 0), tweak, key, encrypt);
        }
        if (p.length >= 16 && p[8] == 1 && p[9] == 1) {
            ByteBuffer b = ByteBuffer.wrap(p, 10, 6).order(ByteOrder.nativeOrder());
            int radix = b.getShort() & 0xFFFF;
            int charsetLength = b.getInt();
            if (16L + charsetLength == p.length) {
                return formatPreserving(alphabet(Arrays.copyOfRange(p, 16, p.length), radix), tweak, key, encrypt);
            }
        }
        throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID, "bad FPE parameter layout");
    }

    /**
     * @param radix the caller's character count (UTF-16 units), 0 when not given (a literal charset
     *              unknown to the caller's charset table gives 0)
     * @return the alphabet's code points; digit i stands for the i-th one
     */
    private static int[] alphabet(byte[] charset, int radix) throws PKCS11Exception {
        String text;
        try {
            text = utf8(charset);
        } catch (CharacterCodingException e) {
            throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID, "character set is not UTF-8");
        }
        int[] codePoints = text.codePoints().toArray();
        if (codePoints.length < 2 || codePoints.length > 0x10000 || text.codePoints().distinct().count() != codePoints.length) {
            throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID, "character set needs 2 to 65536 distinct characters");
        }
        if (radix != 0 && radix != text.length()) {
            throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID, "radix " + radix + " does not match the character set");
        }
        return codePoints;
    }

    /**
     * FF1 (Bouncy Castle) over the alphabet: UTF-8 text in, UTF-8 text of the same character count out.
     */
    private static Transform formatPreserving(int[] alphabet, byte[] tweak, SecretKey key, boolean encrypt)
            throws PKCS11Exception {
        byte[] keyBytes = aesKey(key).getEncoded();
        Map<Integer, Integer> digits = new HashMap<>();
        for (int i = 0; i < alphabet.length; i++) {
            digits.put(alphabet[i], i);
        }
        int radix = alphabet.length;
        // Bouncy Castle takes one byte per digit up to radix 256, two (big-endian) above
        int width = (radix > 256) ? 2 : 1;
        long invalid = encrypt ? CKR_DATA_INVALID : CKR_ENCRYPTED_DATA_INVALID;
        return data -> {
            int[] text;
            try {
                text = utf8(data).codePoints().toArray();
            } catch (CharacterCodingException e) {
                throw new PKCS11Exception(invalid, "input is not UTF-8");
            }
            byte[] in = new byte[text.length * width];
            for (int i = 0; i < text.length; i++) {
                Integer digit = digits.get(text[i]);
                if (digit == null) {
                    throw new PKCS11Exception(invalid, String.format("character U+%04X is not in the character set", text[i]));
                }
                if (width == 2) {
                    in[2 * i] = (byte) (digit >> 8);
                }
                in[width * i + width - 1] = (byte) (int) digit;
            }
            byte[] out = new byte[in.length];
            try {
                FPEFF1Engine engine = new FPEFF1Engine();
                engine.init(encrypt, new FPEParameters(new KeyParameter(keyBytes), radix, tweak));
                engine.processBlock(in, 0, in.length, out, 0);
            } catch (IllegalArgumentException e) {
                throw new PKCS11Exception(encrypt ? CKR_DATA_LEN_RANGE : CKR_ENCRYPTED_DATA_LEN_RANGE, e.getMessage());
            }
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < text.length; i++) {
                int digit = (width == 2) ? ((out[2 * i] & 0xFF) << 8) | (out[2 * i + 1] & 0xFF) : (out[i] & 0xFF);
                result.appendCodePoint(alphabet[digit]);
            }
            return result.toString().getBytes(StandardCharsets.UTF_8);
        };
    }

    private static String utf8(byte[] bytes) throws CharacterCodingException {
        CharBuffer chars = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes));
        return chars.toString();
    }

    /**
     * Turns the whole input of C_Encrypt/C_Decrypt into the whole output.
     */
    private interface Transform {
        byte[] apply(byte[] data) throws PKCS11Exception;
    }

    /**
     * An initialised encryption or decryption. It keeps its last result, so the length query and the
     * real call, which send the same input, transform it once.
     */
    private static final class Operation {
        private final Transform transform;
        private byte[] input;
        private byte[] result;

        Operation(Transform transform) {
            this.transform = transform;
        }

        byte[] run(byte[] data) throws PKCS11Exception {
            if (input == null || !Arrays.equals(input, data)) {
                result = transform.apply(data);
                input = data;
            }
            return result;
        }
    }

    /**
     * State of one session: an open search and the active operations.
     */
    private static final class Session {
        Deque<Long> found;
        Operation encrypt;
        Operation decrypt;

        void end(boolean encryption) {
            if (encryption) {
                encrypt = null;
            } else {
                decrypt = null;
            }
        }
    }
}

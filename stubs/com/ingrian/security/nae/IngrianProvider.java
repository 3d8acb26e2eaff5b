// Stand-in for the key-manager client API's JCE provider (com.ingrian.security.nae.IngrianProvider).
// A local provider named "IngrianProvider"; the ciphers run in this JVM with keys from the
// session's PKCS12 key store (NAESession/NAEKey). Transformations:
// - AES/CBC/PKCS5Padding, AES/CTR/NoPadding, DESede, DESede/CBC|ECB/PKCS5Padding|NoPadding:
//   done by the JDK's own ciphers (SunJCE); CBC and CTR need an IV.
// - FPE/FF1/UNICODE, FPE/FF3/UNICODE, FPE/AES/UNICODE: ALL THREE ARE DONE AS FF1 (NIST SP 800-38G,
//   Bouncy Castle's FPEFF1Engine) over the alphabet of the FPECharset, on UTF-8 text; they are
//   not the vendor's FF3 or FPE/AES and give the same output for the same key and parameters.
//   Bouncy Castle requires radix^length >= 1000000 (e.g. at least 6 digits for a 0-9 alphabet).
package com.ingrian.security.nae;

import com.ingrian.internal.ilc.IngrianLogService;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * JCE provider of the key-manager ciphers.
 */
public final class IngrianProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String[] JDK_TRANSFORMATIONS = {"AES/CBC/PKCS5Padding", "AES/CTR/NoPadding", "DESede",
            "DESede/CBC/PKCS5Padding", "DESede/CBC/NoPadding", "DESede/ECB/PKCS5Padding", "DESede/ECB/NoPadding"};
    private static final String[] FPE_TRANSFORMATIONS = {"FPE/FF1/UNICODE", "FPE/FF3/UNICODE", "FPE/AES/UNICODE"};

    private static final IngrianLogService NO_LOG = new IngrianLogService() {
        @Override
        public void debug(String message) {
        }

        @Override
        public void warn(String message) {
        }
    };

    private static volatile IngrianLogService logService = NO_LOG;

    /**
     * @param logService receives the messages of the provider, sessions and bulk ciphers
     */
    public IngrianProvider(IngrianLogService logService) {
        super("IngrianProvider", 1.0, "Key-manager client API stand-in (local PKCS12 keys)");
        if (logService != null) {
            IngrianProvider.logService = logService;
        }
        for (final String transformation : JDK_TRANSFORMATIONS) {
            putService(new Service(this, "Cipher", transformation, JceCipherSpi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                    try {
                        return new JceCipherSpi(transformation, Cipher.getInstance(transformation, "SunJCE"));
                    } catch (NoSuchPaddingException | NoSuchProviderException e) {
                        throw new NoSuchAlgorithmException(transformation + ": " + e.getMessage(), e);
                    }
                }
            });
        }
        for (final String transformation : FPE_TRANSFORMATIONS) {
            putService(new Service(this, "Cipher", transformation, FpeCipherSpi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return new FpeCipherSpi(transformation);
                }
            });
        }
    }

    /**
     * Parses hex text (either case).
     *
     * @return the bytes, or null if the text is null or not hex
     */
    public static byte[] hex2ByteArray(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Formats bytes as upper-case hex; null gives null.
     */
    public static String byteArray2Hex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
        }
        return sb.toString();
    }

    /**
     * The log service given to the latest provider, or one that drops messages.
     */
    static IngrianLogService log() {
        return logService;
    }
}

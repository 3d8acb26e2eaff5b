// Part of the stand-in for the key-manager client API's JCE provider (see IngrianProvider): the FPE
// ciphers FPE/FF1/UNICODE, FPE/FF3/UNICODE and FPE/AES/UNICODE, ALL DONE AS FF1 (NIST SP 800-38G,
// Bouncy Castle's FPEFF1Engine with AES) over the alphabet of the FPECharset. Input and output are
// UTF-8 text; each character is a radix digit (its index in the alphabet), so the output has as
// many characters as the input, all from the alphabet. See FPEParameterAndFormatSpec for the tweak.
package com.ingrian.security.nae;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.fpe.FPEEngine;
import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A format-preserving cipher of IngrianProvider. The whole value is enciphered at doFinal; update
 * only collects input.
 */
final class FpeCipherSpi extends CipherSpi {

    /** Bouncy Castle's FF1 refuses domains (radix^length) below this. */
    private static final double MIN_DOMAIN = 1000000;
    /** Largest radix Bouncy Castle's FF1 takes (digits as 16-bit values). */
    private static final int MAX_RADIX = 1 << 16;

    private final String transformation;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private FPEEngine engine;
    private char[] alphabet;
    private Map<Character, Integer> digits;

    FpeCipherSpi(String transformation) {
        this.transformation = transformation;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        throw new InvalidKeyException(transformation + " needs an FPEParameterAndFormatSpec");
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(transformation + " needs an FPEParameterAndFormatSpec");
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(params instanceof FPEParameterAndFormatSpec)) {
            throw new InvalidAlgorithmParameterException(transformation + " needs an FPEParameterAndFormatSpec");
        }
        FPEParameterAndFormatSpec spec = (FPEParameterAndFormatSpec) params;
        if (spec.getCharset() == null) {
            throw new InvalidAlgorithmParameterException(transformation + " needs a charset");
        }
        char[] chars = spec.getCharset().getCharacters();
        if (chars.length < 2 || chars.length > MAX_RADIX) {
            throw new InvalidAlgorithmParameterException(transformation + ": the charset must have 2 to " + MAX_RADIX
                    + " characters, it has " + chars.length);
        }
        Key material = JceCipherSpi.keyMaterial(key);
        byte[] keyBytes = material.getEncoded();
        if (!"AES".equalsIgnoreCase(material.getAlgorithm()) || keyBytes == null
                || (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32)) {
            throw new InvalidKeyException(transformation + " needs an AES key, not " + material.getAlgorithm());
        }
        // For FPE/FF3/UNICODE the stub still runs FF1 and accepts a tweak of any length. FF3 as
        // defined in NIST SP 800-38G takes a fixed 64-bit tweak, and 56-bit in FF3-1, so values
        // enciphered here will not match an FF3 implementation.
        FPEEngine ff1 = new FPEFF1Engine(AESEngine.newInstance());
        ff1.init(opmode == javax.crypto.Cipher.ENCRYPT_MODE,
                new FPEParameters(new KeyParameter(keyBytes), chars.length, tweak(spec)));
        Map<Character, Integer> index = new HashMap<>();
        for (int i = 0; i < chars.length; i++) {
            index.put(chars[i], i);
        }
        engine = ff1;
        alphabet = chars;
        digits = index;
        buffer.reset();
    }

    /**
     * The FF1 tweak of the spec, as described in FPEParameterAndFormatSpec.
     */
    private byte[] tweak(FPEParameterAndFormatSpec spec) throws InvalidAlgorithmParameterException {
        String text = spec.getTweakData() == null ? "" : spec.getTweakData();
        String algorithm = spec.getTweakAlgorithm();
        byte[] tweak;
        if (algorithm != null && !algorithm.trim().isEmpty() && !"none".equalsIgnoreCase(algorithm.trim())) {
            tweak = digest(algorithm.trim()).digest(text.getBytes(StandardCharsets.UTF_8));
        } else {
            tweak = IngrianProvider.hex2ByteArray(text);
            if (tweak == null) {
                tweak = text.getBytes(StandardCharsets.UTF_8);
            }
        }
        if (!spec.isIgnoreIv() && spec.getIvSpec() != null) {
            byte[] iv = spec.getIvSpec().getIV();
            byte[] joined = new byte[tweak.length + iv.length];
            System.arraycopy(tweak, 0, joined, 0, tweak.length);
            System.arraycopy(iv, 0, joined, tweak.length, iv.length);
            tweak = joined;
        }
        return tweak;
    }

    private static MessageDigest digest(String algorithm) throws InvalidAlgorithmParameterException {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // SHA1, SHA256 ... name the digests SHA-1, SHA-256 ...
            String name = algorithm.toUpperCase().replaceFirst("^SHA(\\d)", "SHA-$1");
            try {
                return MessageDigest.getInstance(name);
            } catch (NoSuchAlgorithmException e2) {
                throw new InvalidAlgorithmParameterException("Unknown tweak algorithm " + algorithm, e2);
            }
        }
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        if (input != null) {
            buffer.write(input, inputOffset, inputLen);
        }
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        engineUpdate(input, inputOffset, inputLen);
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        engineUpdate(input, inputOffset, inputLen);
        byte[] data = buffer.toByteArray();
        buffer.reset();
        return transform(data);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        engineUpdate(input, inputOffset, inputLen);
        byte[] data = buffer.toByteArray();
        byte[] result = transform(data);
        if (output == null || output.length - outputOffset < result.length) {
            throw new ShortBufferException("Output needs " + result.length + " bytes");
        }
        buffer.reset();
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    /**
     * Enciphers or deciphers one UTF-8 value.
     *
     * @throws IllegalArgumentException if the value is not UTF-8, has a character outside the
     *         charset or is too short for FF1
     */
    private byte[] transform(byte[] data) {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException(transformation + ": input is not UTF-8 text", e);
        }
        int radix = alphabet.length;
        int length = text.length();
        if (length < 2 || Math.pow(radix, length) < MIN_DOMAIN) {
            int min = 2;
            while (Math.pow(radix, min) < MIN_DOMAIN) {
                min++;
            }
            throw new IllegalArgumentException(transformation + ": input of " + length
                    + " characters is too short for FF1 over a " + radix + "-character charset (needs at least " + min
                    + ")");
        }
        boolean wide = radix > 256;
        byte[] in = new byte[wide ? 2 * length : length];
        for (int i = 0; i < length; i++) {
            Integer digit = digits.get(text.charAt(i));
            if (digit == null) {
                throw new IllegalArgumentException(transformation + ": character '" + text.charAt(i) + "' at position "
                        + i + " is not in the charset");
            }
            if (wide) {
                in[2 * i] = (byte) (digit >> 8);
                in[2 * i + 1] = (byte) (int) digit;
            } else {
                in[i] = (byte) (int) digit;
            }
        }
        byte[] out = new byte[in.length];
        engine.processBlock(in, 0, in.length, out, 0);
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            int digit = wide ? ((out[2 * i] & 0xFF) << 8) | (out[2 * i + 1] & 0xFF) : out[i] & 0xFF;
            result[i] = alphabet[digit];
        }
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(result));
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        return bytes;
    }

    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // a 1-byte UTF-8 character may come back as a 3-byte one
        return 3 * (buffer.size() + inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("Mode is fixed by the transformation " + transformation);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("Padding is fixed by the transformation " + transformation);
    }
}

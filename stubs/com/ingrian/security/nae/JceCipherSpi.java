// Part of the stand-in for the key-manager client API's JCE provider (see IngrianProvider): the AES
// and DESede ciphers, handed on to the JDK's own cipher with the key material of the NAEKey.
package com.ingrian.security.nae;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * An AES or DESede cipher of IngrianProvider. CBC and CTR must be given an IV: the provider does
 * not make up a random one, since the caller could not decrypt without it.
 */
final class JceCipherSpi extends CipherSpi {

    private final String transformation;
    private final boolean needsIv;
    private final Cipher delegate;

    JceCipherSpi(String transformation, Cipher delegate) {
        this.transformation = transformation;
        this.needsIv = transformation.contains("/CBC/") || transformation.contains("/CTR/");
        this.delegate = delegate;
    }

    static Key keyMaterial(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("No key");
        }
        return key instanceof NAEKey ? ((NAEKey) key).secretKey() : key;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Unlike SunJCE's own CBC and CTR ciphers, which draw a random IV when encrypting without
        // parameters and refuse only decryption, this stub refuses both modes, so the caller must
        // always supply the IV.
        if (needsIv) {
            throw new InvalidKeyException(transformation + " needs an IvParameterSpec");
        }
        delegate.init(opmode, keyMaterial(key), random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The same holds for a null parameter spec here and for null AlgorithmParameters below:
        // SunJCE would make up an IV for encryption, while this stub throws instead.
        if (params == null && needsIv) {
            throw new InvalidAlgorithmParameterException(transformation + " needs an IvParameterSpec");
        }
        delegate.init(opmode, keyMaterial(key), params, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params == null && needsIv) {
            throw new InvalidAlgorithmParameterException(transformation + " needs an IV");
        }
        delegate.init(opmode, keyMaterial(key), params, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return input == null ? null : delegate.update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        return input == null ? 0 : delegate.update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return input == null ? delegate.doFinal() : delegate.doFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return input == null ? delegate.doFinal(output, outputOffset)
                : delegate.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected int engineGetBlockSize() {
        return delegate.getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return delegate.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return delegate.getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return delegate.getParameters();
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

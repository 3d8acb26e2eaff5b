// Stand-in for the key-manager client API's cipher factory (com.ingrian.security.nae.NAECipher):
// bulk ciphers built on the transformations of an installed provider (IngrianProvider).
package com.ingrian.security.nae;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Bulk cipher over one JCE cipher that is re-initialised for every entry.
 */
public class NAECipher extends AbstractNAECipher {

    private final Cipher cipher;

    private NAECipher(Cipher cipher) {
        this.cipher = cipher;
    }

    /**
     * Returns a bulk cipher for the transformation of the named provider.
     */
    public static AbstractNAECipher getInstanceForBulkData(String transformation, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        return new NAECipher(Cipher.getInstance(transformation, provider));
    }

    @Override
    protected byte[] process(int opMode, Key key, AlgorithmParameterSpec spec, byte[] data)
            throws GeneralSecurityException {
        cipher.init(opMode, key, spec);
        return cipher.doFinal(data);
    }
}

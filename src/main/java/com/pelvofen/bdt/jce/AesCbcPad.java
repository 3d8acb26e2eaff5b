/*
 * Runs AES in CBC mode with PKCS5 padding through a JCE provider, for single values and for
 * batches. A single call turns the input into bytes with the policy's input encoding, takes the IV
 * from the per-call parameter or else the policy, runs the cipher, and returns raw bytes for BASE2
 * output or an encoded string otherwise. Batch calls convert all fields to a byte matrix and pass
 * it to process, which makes one bulk cipher call with a per-record IV array. When the policy
 * version is above zero, batch encryption prefixes each hex result with a version header, and
 * batch decryption checks and strips that header.
 */
package com.pelvofen.bdt.jce;

import com.ingrian.security.nae.AbstractNAECipher;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAECipher;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.AesCbcPadInfo;
import com.pelvofen.bdt.dto.policy.ByteEncoding;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.bdt.util.PolicyUtil;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.util.VbtException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesCbcPad implements EncryptionAlgo {

	private static final  Logger logger = LoggerFactory.getLogger(AesCbcPad.class);
	private static final String ALGORITHM_NAME = "AES/CBC/PKCS5Padding";
	/**
	 * Created once in the constructor and reused by encrypt, which reinitialises it on each call,
	 * so all encrypt calls on one instance share this Cipher object.
	 */
	private Cipher cipher;

	public AesCbcPad() {
		try {
			cipher = Cipher.getInstance(ALGORITHM_NAME, "IngrianProvider");
		} catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object param)
			throws Exception {

		// Empty input is returned unchanged, and neither the IV nor the cipher is touched.
		if (MiscUtil.isEmpty(value)) {
			return value;// do nothing;
		}
		AesCbcPadInfo aesInfo = (AesCbcPadInfo) config;
		byte[] plainBytes;
		byte[] iv = aesInfo.getIv();
		if (value instanceof byte[]) {
			plainBytes = (byte[]) value;
			// Byte input also goes through parseBytes with the input encoding instead of being
			// used directly.
			plainBytes = MiscUtil.parseBytes(plainBytes, aesInfo.getInputEncoding());
		} else {
			plainBytes = MiscUtil.getBytes((String) value, aesInfo.getInputEncoding());
		}
		// A non-empty param overrides the policy IV. It is first read as hex into 16 bytes, and if
		// that throws IllegalArgumentException, the string itself is turned into 16 bytes.
		if (StringUtils.isNotEmpty((String) param)) {
			try {
				iv = MiscUtil.parseHexBinary((String) param, 16);
			} catch (IllegalArgumentException e) {
				logger.warn("failed to parse iv source value {}. It will be treated as ascii string", param);
				iv = MiscUtil.getBytes((String) param, 16);
			}
		}

		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		// init runs before every doFinal so that each value is encrypted under its own IV.
		cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		byte[] encryptedText = cipher.doFinal(plainBytes);
		Object encrypted = null;
		// BASE2 returns the raw ciphertext array, and any other output encoding returns a String.
		if (aesInfo.getOutputEncoding() == ByteEncoding.BASE2) {
			encrypted = encryptedText;
		} else {
			encrypted = MiscUtil.getString(encryptedText, aesInfo.getOutputEncoding());
		}
		return encrypted;
	}

	@Override
	public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object param)
			throws Exception {

		if (MiscUtil.isEmpty(value)) {
			return value;// do nothing;
		}
		AesCbcPadInfo aesInfo = (AesCbcPadInfo) config;
		byte[] encryptedText;
		byte[] iv = aesInfo.getIv();
		if (value instanceof byte[]) {
			encryptedText = (byte[]) value;
			encryptedText = MiscUtil.parseBytes(encryptedText, aesInfo.getInputEncoding());
		} else {
			encryptedText = MiscUtil.getBytes((String) value, aesInfo.getInputEncoding());
		}
		if (StringUtils.isNotEmpty((String) param)) {
			try {
				iv = MiscUtil.parseHexBinary((String) param, 16);
			} catch (IllegalArgumentException e) {
				logger.warn("failed to parse iv source value {}. It will be treated as ascii string", param);
				iv = MiscUtil.getBytes((String) param, 16);
			}
		}

		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		// Unlike encrypt, decrypt builds a fresh Cipher on every call instead of using the shared
		// field.
		Cipher decryptCipher = Cipher.getInstance(ALGORITHM_NAME, "IngrianProvider");
		decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		byte[] decryptedText = decryptCipher.doFinal(encryptedText);
		Object decrypted = null;
        if (aesInfo.getOutputEncoding() == ByteEncoding.BASE2) {
			decrypted = decryptedText;
		} else {
			decrypted = MiscUtil.getString(decryptedText, aesInfo.getOutputEncoding());
		}

		return decrypted;
	}

	@Override
	public List<Object> encryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID,
			List<Object> param) throws Exception {
		 byte[][] values = StringUtil.convertToByteArrayFromObject(fields, ((AesCbcPadInfo) config).getInputEncoding(), Cipher.ENCRYPT_MODE);
		return process(values, Cipher.ENCRYPT_MODE, config, session, keyID, param);
	}

	@Override
	public List<Object> decryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID,
			List<Object> param) throws Exception {
		AesCbcPadInfo aesInfo = (AesCbcPadInfo) config;
		// With a version above zero, every field must be a string that begins with a 6-character
		// hex version header followed by hex ciphertext, so a field of 6 + 2n characters yields n
		// bytes. One mismatched header aborts the whole batch with VbtException.
		int version = aesInfo.getVersion();
        if(version > 0) {
            int i = 0;
            byte[][] values = new byte[fields.size()][];
            for(Object obj : fields) {
                String hexHeader = ((String)obj).substring(0, 6);
                String finalObj = ((String)obj).substring(6);
                int vHeader = PolicyUtil.decodePolicyVersionInHexToInteger(hexHeader);
                if(vHeader == version) {
                    // The remainder is read as hex whatever the policy input encoding is, which
                    // matches the hex form that process writes for versioned encryption.
                    values[i] = IngrianProvider.hex2ByteArray(finalObj); 
                    i++;
                } else {
                    throw new VbtException(
                            "Cipher text version header doesnot match to policy version for this record " +
                    IngrianProvider.hex2ByteArray((String)obj));
                }
            } 
             return process(values, Cipher.DECRYPT_MODE, config, session, keyID, param);
        } 
    // Unversioned batches are converted with the policy input encoding, the same way as in
    // encryptBatch.
    byte[][] values = StringUtil.convertToByteArrayFromObject(fields, ((AesCbcPadInfo)config).getInputEncoding(), Cipher.DECRYPT_MODE);
    return process(values, Cipher.DECRYPT_MODE, config, session, keyID, param);
	}
	
    /**
     * Makes one bulk cipher call for all fields. algoSpec has one slot per field. A slot with a
     * non-empty param gets an IV parsed the same way as in encrypt, and a slot with an empty param
     * gets the policy IV. Slots beyond the size of param, or every slot when param is null or
     * empty, stay null.
     */
    public List<Object> process(byte[][] fields, int opMode, AbstractActionConfig config,
	                             NAESession session, NAEKey keyID, List<Object> param) throws Exception {
       String provider = "IngrianProvider";
       AesCbcPadInfo info = (AesCbcPadInfo)config;
       int version = info.getVersion();
		
       AbstractNAECipher cipher = NAECipher.getInstanceForBulkData(ALGORITHM_NAME, provider);
       try {

               AlgorithmParameterSpec[] algoSpec = new AlgorithmParameterSpec[fields.length];
               IvParameterSpec defaultSpec = null;
               if (!MiscUtil.isEmpty(info.getIv())) {
				defaultSpec = new IvParameterSpec(info.getIv());
               }
               if (param != null && param.size() > 0) {
                       for (int i = 0; i < param.size(); i++) {
                             String value = (String)param.get(i);						
                             if (StringUtils.isNotEmpty(value)) {
                                 byte[] iv = new byte[0];
								 try {
                                    iv = MiscUtil.parseHexBinary(value, 16);
                                 } catch (IllegalArgumentException e) {
                                    logger.warn("failed to parse iv source value {}. It will be treated as ascii string", value);
                                    iv = MiscUtil.getBytes(value, 16);
                                 }
						
                                 algoSpec[i] = new IvParameterSpec(iv);
                             } else {
                                 algoSpec[i] = defaultSpec;
                             }
                         }
                     }

               Map<Integer, String> errmap= new HashMap<Integer, String>();
               // defaultSpec is null when the policy has no IV, and the per-record IVs reach the
               // cipher through algoSpec in the next call.
               cipher.init(opMode, keyID, defaultSpec);
               byte[][] encryptedData = cipher.doFinalBulk(fields, algoSpec, errmap);
               ByteEncoding encoding = info.getOutputEncoding();
               List<Object> encryptedList = null;
               
               // Only versioned encryption returns hex strings with a header, and it ignores the
               // output encoding. For example, a 16-byte ciphertext becomes the header followed by
               // 32 hex digits. Records whose index is a key in errmap become null.
               if(version > 0 && opMode == Cipher.ENCRYPT_MODE) {
                   String versionHeader = PolicyUtil.getPolicyVersionInHex(version);
                   encryptedList = new ArrayList<>();
                   for (int i = 0; i < encryptedData.length; i++) {
                       String encryptedHex = IngrianProvider.byteArray2Hex(encryptedData[i]);
                       // a record that failed in the cipher stays null, a failed record
                       encryptedList.add(errmap.containsKey(i) ? null : versionHeader+encryptedHex);
                   }
                   return encryptedList;
               } 
          // Decryption and unversioned encryption are converted with the configured output
          // encoding and the operation mode.
          return StringUtil.convertToList(encryptedData, encoding, opMode);
       } catch (Exception e) {
           // Logged here and rethrown unchanged, so callers still see the original exception.
           logger.error(e.getMessage(), e);
           throw e;
       }
	}

	/**
	 * The overloads that take both an IV and a tweak are not implemented for this algorithm and
	 * return null, and the same holds for the three below.
	 */
	@Override
	public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivParam,
			Object tweakParam) throws Exception {
		// do nothing
		return null;
	}

	@Override
	public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivParam,
			Object tweakParam) throws Exception {
		// do nothing
		return null;
	}


	@Override
	public List<Object> encryptBatch(List<Object> value, AbstractActionConfig config, NAESession session, NAEKey keyID,
			List<Object> ivSource, List<Object> tweakSource) throws Exception {
		// do nothing
		return null;
	}

	@Override
	public List<Object> decryptBatch(List<Object> value, AbstractActionConfig config, NAESession session, NAEKey keyID,
			List<Object> ivSource, List<Object> tweakSource) throws Exception {
		// do nothing
		return null;
	}
	
}

/*
 * Runs AES in counter mode without padding for single values and for batches. It uses the same
 * conversion path as the CBC class: input encoding to bytes, IV from the per-call parameter or
 * else the policy, the cipher, then raw bytes for BASE2 or an encoded string otherwise. Each
 * single call builds its own Cipher, so the class holds no cipher state between calls. Batches go
 * through process with one IV per record and have no version-header handling. The batch overloads
 * that take a tweak delegate to the plain batch methods, while the single-value tweak overloads
 * return null.
 */
package com.pelvofen.bdt.jce;

import com.ingrian.security.nae.AbstractNAECipher;
import com.ingrian.security.nae.NAECipher;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.AesCtrInfo;
import com.pelvofen.bdt.dto.policy.ByteEncoding;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.bdt.util.StringUtil;

import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesCtr implements EncryptionAlgo {
	
	private static final Logger logger = LoggerFactory.getLogger(AesCtr.class);
	private static final String ALGORITHM_NAME="AES/CTR/NoPadding";
	
	

	@Override
	public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object param) throws Exception {
		
		// Empty input is returned unchanged without building a cipher.
		if (MiscUtil.isEmpty(value)) {
			return value;// do nothing;
		}
		AesCtrInfo aesInfo = (AesCtrInfo) config;
		byte[] plainBytes;
		if (value instanceof byte[]) {
			plainBytes = (byte[])value;
			// Byte input also goes through parseBytes with the input encoding rather than being
			// used as-is.
			plainBytes = MiscUtil.parseBytes(plainBytes, aesInfo.getInputEncoding());
		} else {
			plainBytes = MiscUtil.getBytes((String) value, aesInfo.getInputEncoding());
		}
		int encryptedDataLen = 0;
		byte[] iv = aesInfo.getIv();
		// A non-empty param replaces the policy IV. It is read as hex first, and if that parse
		// throws, the raw string is made into 16 bytes instead.
		if (StringUtils.isNotEmpty((String)param)){
			try {
				 iv = MiscUtil.parseHexBinary((String)param, 16); //CTR mode supports 16 bytes IV
			} catch (IllegalArgumentException e) {
				 logger.warn("failed to parse iv source value {}. It will be treated as ascii string", param);
				 iv = MiscUtil.getBytes((String) param,16);
			}
		}

		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		// A fresh Cipher for each call, so concurrent calls share no cipher object.
		Cipher encryptCipher = Cipher.getInstance(ALGORITHM_NAME, "IngrianProvider");
		encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		byte[] encryptedText = encryptCipher.doFinal(plainBytes);
		// AES CTR mode returns cipher text of the plain text's size
		encryptedDataLen = encryptedText.length;
		// The copy holds the same bytes as encryptedText. Only the BASE2 branch returns it, while
		// the other encodings read encryptedText directly. For example, a 5-byte value gives a
		// 5-byte array.
		byte[] output = new byte[encryptedDataLen];
		System.arraycopy(encryptedText, 0, output, 0, encryptedDataLen);
		Object encrypted =null;
		if(aesInfo.getOutputEncoding() == ByteEncoding.BASE2){
			encrypted = output;
		} else {
			encrypted = MiscUtil.getString(encryptedText, aesInfo.getOutputEncoding());
		}
		return encrypted;
	}

	@Override
	public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey key, Object param) throws Exception {

		if (MiscUtil.isEmpty(value)) {
			return value;// do nothing;
		}
		AesCtrInfo aesInfo = (AesCtrInfo) config;
	
		byte[] encryptedText;
		if (value instanceof byte[]) {
			encryptedText = (byte[]) value;
			// Byte ciphertext is run through parseBytes with the input encoding before decryption.
			encryptedText = MiscUtil.parseBytes(encryptedText, aesInfo.getInputEncoding());
		} else {
			encryptedText = MiscUtil.getBytes((String)value, aesInfo.getInputEncoding());
		}
		byte[] iv = aesInfo.getIv();
		// The IV is chosen the same way as in encrypt, so a value decrypts only with the same
		// param or policy IV that encrypted it.
		if (StringUtils.isNotEmpty((String)param)){
			try {
				iv = MiscUtil.parseHexBinary((String)param, 16);// CTR mode supports 16 bytes IV
			} catch (IllegalArgumentException e) {
				logger.warn("failed to parse iv source value {}. It will be treated as ascii string", param);
				iv = MiscUtil.getBytes((String) param,16);
			}
		}
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		Cipher decryptCipher = Cipher.getInstance(ALGORITHM_NAME, "IngrianProvider");
		decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		byte[] decryptedText = decryptCipher.doFinal(encryptedText);
		Object decrypted =null;
		// BASE2 returns the decrypted bytes, and any other encoding returns a String.
		if(aesInfo.getOutputEncoding() == ByteEncoding.BASE2){
			decrypted = decryptedText;
		} else {
			decrypted = MiscUtil.getString(decryptedText, aesInfo.getOutputEncoding());
		}
		return decrypted;

	}

	/**
	 * Neither single-value overload that takes a tweak is implemented for counter mode, and both
	 * return null.
	 */
	@Override
	public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivParam,
			Object tweakParam) throws Exception {
		//do nothing
		return null;
	}

	@Override
	public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivParam,
			Object tweakParam) throws Exception {
        //do nothing
		return null;
	}

	@Override
	public List<Object> encryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID,
			List<Object> param) throws Exception {
		// Fields become a byte matrix using the input encoding and the mode, and then go through
		// one bulk call.
		byte[][] values = StringUtil.convertToByteArrayFromObject(fields, ((AesCtrInfo) config).getInputEncoding(), Cipher.ENCRYPT_MODE);
		return process(values, Cipher.ENCRYPT_MODE, config, session, keyID, param);
	}

	@Override
	public List<Object> decryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID,
			List<Object> param) throws Exception {
		byte[][] values = StringUtil.convertToByteArrayFromObject(fields, ((AesCtrInfo)config).getInputEncoding(), Cipher.DECRYPT_MODE);
        return process(values, Cipher.DECRYPT_MODE, config, session, keyID, param);
	}

	// CTR mode has no tweak, so the tweak source is ignored.
	@Override
	public List<Object> encryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID,
			List<Object> ivSource, List<Object> tweakSource) throws Exception {
		return encryptBatch(fields, config, session, keyID, ivSource);
	}

	@Override
	public List<Object> decryptBatch(List<Object> fields, AbstractActionConfig config, NAESession session, NAEKey keyID,
			List<Object> ivSource, List<Object> tweakSource) throws Exception {
		return decryptBatch(fields, config, session, keyID, ivSource);
	}
	
	/**
	 * Builds the IV array in the same way as the CBC process. A non-empty param entry gets its own
	 * parsed IV, and an empty entry gets the policy IV. Slots past the size of param, or all slots
	 * when param is null or empty, stay null. Results always go through the output encoding with
	 * no version header, whatever the policy version is.
	 */
	public List<Object> process(byte[][] fields, int opMode, AbstractActionConfig config,
	        						NAESession session, NAEKey keyID, List<Object> param) throws Exception {
        String provider = "IngrianProvider";
        AesCtrInfo info = (AesCtrInfo)config;
        AbstractNAECipher cipher = NAECipher.getInstanceForBulkData(ALGORITHM_NAME, provider);
        try {
		       AlgorithmParameterSpec[] algoSpec = new AlgorithmParameterSpec[fields.length];
		       IvParameterSpec defaultSpec = null;
		       if (!MiscUtil.isEmpty(info.getIv())) {
				defaultSpec = new IvParameterSpec(info.getIv());
		       }
		       if (param != null && param.size() > 0) {
					for (int i = 0; i < param.size(); i++) {
						String value = (String )param.get(i);						
						if (StringUtils.isNotEmpty(value)) {
							byte[] iv = new byte[0];// CTR mode supports 16 bytes IV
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
				// defaultSpec is null when the policy IV is empty, and the per-record IVs are
				// supplied through algoSpec to doFinalBulk.
				cipher.init(opMode, keyID, defaultSpec);
				byte[][] encryptedData = cipher.doFinalBulk(fields, algoSpec, errmap);
				ByteEncoding encoding = info.getOutputEncoding();        
				// The operation mode is passed along so that the conversion can tell encrypted
				// output from decrypted output.
				return StringUtil.convertToList(encryptedData, encoding, opMode);
        } catch (Exception e) {
            // Logged and rethrown unchanged, so a bulk failure still reaches the caller.
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
	
	

}

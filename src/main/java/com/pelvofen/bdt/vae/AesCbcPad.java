/*
 * Encrypts and decrypts single values with AES in CBC mode with padding, using a key held behind a
 * PKCS#11 session. Both directions run the same steps. They decode the input with the config's
 * input encoding and choose the IV from param or the config. They then initialise the session and
 * ask the token for the output size, run the operation, and return raw bytes for BASE2 or an
 * encoded string otherwise. rekey chains decrypt with the old settings into encrypt with the new
 * ones.
 */
package com.pelvofen.bdt.vae;

import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.AesCbcPadInfo;
import com.pelvofen.bdt.dto.policy.ByteEncoding;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.pkcs11.wrapper.CK_MECHANISM;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of data encryption/decryption using AES/CBC/PKCS5Padding  
 *
 */
public class AesCbcPad implements EncryptionAlgo {

	private static final Logger logger = LoggerFactory.getLogger(AesCbcPad.class);
	/**
	 * value may be a byte array, read through MiscUtil.parseBytes, or a String, read through
	 * MiscUtil.getBytes; both use the input encoding. param must be null or a String, because it
	 * is cast before the emptiness check.
	 */
	@Override
	public Object encrypt(Object value, AbstractActionConfig config, Vpkcs11Session session, Long keyID, Object param) throws Exception {
		if (MiscUtil.isEmpty(value)) {
			return value;
		}
		AesCbcPadInfo aesInfo = (AesCbcPadInfo) config;
		int encryptedDataLen = 0; 
		byte[] outText = new byte[0];

		byte[] plainBytes = new byte[0];
		if(value instanceof byte[]) {
			plainBytes = (byte[])value;
			plainBytes = MiscUtil.parseBytes(plainBytes, aesInfo.getInputEncoding());
		}
		else {
			plainBytes = MiscUtil.getBytes((String)value, aesInfo.getInputEncoding());
		}
		int plainBytesLen = plainBytes.length; 
		byte[] iv = aesInfo.getIv();
		
		// A non-empty param replaces the configured IV. It is first read as hex sized to 16 bytes;
		// if that throws IllegalArgumentException, its text goes through MiscUtil.getBytes with 16
		// instead.
		if (StringUtils.isNotEmpty((String)param)) { 
			try {
				iv = MiscUtil.parseHexBinary((String) param, 16);
			}
			catch (IllegalArgumentException iax) {
				logger.warn("failed to parse iv source value {}. It will be treated as ascii string", param);
				iv = MiscUtil.getBytes((String) param, 16);
			}
		}
		// The value VaeHelper derives from the config's header setting is OR'd into the mechanism
		// number, so the mechanism sent to the token depends on that setting.
		long header = VaeHelper.getEncHeaderConstant(aesInfo.getHeader());
		// 0x1085 = CKM_AES_CBC_PAD
		CK_MECHANISM encMech = new CK_MECHANISM(0x1085L | header, iv);

		session.p11.C_EncryptInit(session.sessionHandle, encMech, keyID);
		// The first call passes an output length of 0, and its return value only sizes
		// encryptedText. The second call does the real encryption and returns the length actually
		// written.
		encryptedDataLen = session.p11.C_Encrypt(session.sessionHandle, plainBytes, 0, plainBytesLen, outText, 0, 0);
		byte[] encryptedText = new byte[encryptedDataLen];
		encryptedDataLen = session.p11.C_Encrypt(session.sessionHandle, plainBytes, 0, plainBytesLen, encryptedText, 0, encryptedDataLen);

		// Copies just the written length, so no unused tail of the buffer reaches the caller.
		byte[] output = new byte[encryptedDataLen];
        System.arraycopy(encryptedText, 0, output, 0, encryptedDataLen);

		Object encrypted;
		// BASE2 returns the raw bytes; any other encoding is turned into a String by
		// MiscUtil.getString.
		if(aesInfo.getOutputEncoding() ==  ByteEncoding.BASE2)
			encrypted = output;
		else
			encrypted =  MiscUtil.getString(output, aesInfo.getOutputEncoding());
		return encrypted;
	}

	/**
	 * Mirrors encrypt with the same input and IV rules. The IV must be the one used at encryption,
	 * or in CBC the first block comes out wrong.
	 */
	@Override
	public Object decrypt(Object value, AbstractActionConfig config, Vpkcs11Session session, Long keyID, Object param) throws Exception {
		if (MiscUtil.isEmpty(value)) {
			return value;
		}
	
		AesCbcPadInfo aesInfo = (AesCbcPadInfo) config;
		int decryptedDataLen = 0; 

		byte[] outText = new byte[0];
		byte[] encryptedText = new byte[0];
		if(value instanceof byte[]) {
			encryptedText = (byte[])value;
			encryptedText = MiscUtil.parseBytes(encryptedText, aesInfo.getInputEncoding());
		}
		else {
			encryptedText = MiscUtil.getBytes((String)value, aesInfo.getInputEncoding());
		}

		byte[] iv = aesInfo.getIv();
		if (StringUtils.isNotEmpty((String)param)) {
			try {
				iv = MiscUtil.parseHexBinary( (String)param,16);
			}
			catch (IllegalArgumentException iax) {
				logger.warn("failed to parse iv source value {}. It will be treated as ascii string", param);
				iv = MiscUtil.getBytes((String) param, 16);
			}
		}
		long header = VaeHelper.getDecHeaderConstant(aesInfo.getHeader()); 
		// 0x1085 = CKM_AES_CBC_PAD
		CK_MECHANISM encMech = new CK_MECHANISM(0x1085L | header, iv);
	
		session.p11.C_DecryptInit(session.sessionHandle, encMech, keyID);
		// Same size query as in encrypt. With padding the plaintext is shorter than the buffer the
		// token may ask for, so Arrays.copyOf keeps only the length returned by the second call.
		decryptedDataLen = session.p11.C_Decrypt(session.sessionHandle, encryptedText, 0, encryptedText.length, outText, 0, 0);
		byte[] decryptedText = new byte[decryptedDataLen];
		decryptedDataLen = session.p11.C_Decrypt(session.sessionHandle, encryptedText, 0, encryptedText.length, decryptedText, 0, decryptedDataLen);

		Object decrypted; 
		if(aesInfo.getOutputEncoding() == ByteEncoding.BASE2)
			decrypted = Arrays.copyOf(decryptedText, decryptedDataLen);
		else
			decrypted =  MiscUtil.getString(Arrays.copyOf(decryptedText, decryptedDataLen), aesInfo.getOutputEncoding());
		
		return decrypted;
	}

	/**
	 * The intermediate value is in the old config's output encoding and is read back with the new
	 * config's input encoding, so those two must agree. An empty value passes through both steps
	 * unchanged.
	 */
	@Override
	public Object rekey(Object value, AbstractActionConfig oldConfig, AbstractActionConfig newConfig, Vpkcs11Session session, Long oldKeyId, Long newKeyId, Object oldParam, Object newParam) throws Exception {
		Object decrypted = decrypt(value, oldConfig, session, oldKeyId, oldParam);
		return encrypt(decrypted, newConfig, session, newKeyId, newParam);
	}
}

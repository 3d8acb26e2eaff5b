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
	@Override
	public Object encrypt(Object value_, AbstractActionConfig config_, Vpkcs11Session session_, Long key_id_, Object keyOverride) throws Exception {
		if (MiscUtil.isEmpty(value_)) {
			return value_;
		}
		AesCbcPadInfo aesInfo = (AesCbcPadInfo) config_;
		int encryptedDataLen = 0; 
		byte[] outText = new byte[0];

		byte[] plainBytes = new byte[0];
		if(value_ instanceof byte[]) {
			plainBytes = (byte[])value_;
			plainBytes = MiscUtil.parseBytes((byte[]) plainBytes, aesInfo.getInputEncoding());
		}
		else {
			plainBytes = MiscUtil.getBytes((String)value_, aesInfo.getInputEncoding());
		}
		int plainBytesLen = plainBytes.length; 
		byte[] iv = aesInfo.getIv();
		
		if (StringUtils.isNotEmpty((String)keyOverride)) { 
			try {
				iv = MiscUtil.parseHexBinary((String) keyOverride, 16);
			}
			catch (IllegalArgumentException iax) {
				logger.warn("failed to parse iv source value {}. It will be treated as ascii string", (String) keyOverride);
				iv = MiscUtil.getBytes((String) keyOverride, 16);
			}
		}
		long header = VaeHelper.getEncHeaderConstant(aesInfo.getHeader());
		// 0x1085 = CKM_AES_CBC_PAD
		CK_MECHANISM encMech = new CK_MECHANISM(0x1085L | header, iv);

		session_.p11.C_EncryptInit(session_.sessionHandle, encMech, key_id_);
		encryptedDataLen = session_.p11.C_Encrypt(session_.sessionHandle, plainBytes, 0, plainBytesLen, outText, 0, 0);
		byte[] encryptedText = new byte[encryptedDataLen];
		encryptedDataLen = session_.p11.C_Encrypt(session_.sessionHandle, plainBytes, 0, plainBytesLen, encryptedText, 0, encryptedDataLen);

		byte[] output = new byte[encryptedDataLen];
        System.arraycopy(encryptedText, 0, output, 0, encryptedDataLen);

		Object encrypted;
		if(aesInfo.getOutputEncoding() ==  ByteEncoding.BASE2)
			encrypted = output;
		else
			encrypted =  MiscUtil.getString(output, aesInfo.getOutputEncoding());
		return encrypted;
	}

	@Override
	public Object decrypt(Object value_, AbstractActionConfig config_, Vpkcs11Session session_, Long key_id_, Object keyOverride) throws Exception {
		if (MiscUtil.isEmpty(value_)) {
			return value_;
		}
	
		AesCbcPadInfo aesInfo = (AesCbcPadInfo) config_;
		int decryptedDataLen = 0; 

		byte[] outText = new byte[0];
		byte[] encryptedText = new byte[0];
		if(value_ instanceof byte[]) {
			encryptedText = (byte[])value_;
			encryptedText = MiscUtil.parseBytes((byte[]) encryptedText, aesInfo.getInputEncoding());
		}
		else {
			encryptedText = MiscUtil.getBytes((String)value_, aesInfo.getInputEncoding());
		}

		byte[] iv = aesInfo.getIv();
		if (StringUtils.isNotEmpty((String)keyOverride)) {
			try {
				iv = MiscUtil.parseHexBinary( (String)keyOverride,16);
			}
			catch (IllegalArgumentException iax) {
				logger.warn("failed to parse iv source value {}. It will be treated as ascii string", (String) keyOverride);
				iv = MiscUtil.getBytes((String) keyOverride, 16);
			}
		}
		long header = VaeHelper.getDecHeaderConstant(aesInfo.getHeader()); 
		// 0x1085 = CKM_AES_CBC_PAD
		CK_MECHANISM encMech = new CK_MECHANISM(0x1085L | header, iv);
	
		session_.p11.C_DecryptInit(session_.sessionHandle, encMech, key_id_);
		decryptedDataLen = session_.p11.C_Decrypt(session_.sessionHandle, encryptedText, 0, encryptedText.length, outText, 0, 0);
		byte[] decryptedText = new byte[decryptedDataLen];
		decryptedDataLen = session_.p11.C_Decrypt(session_.sessionHandle, encryptedText, 0, encryptedText.length, decryptedText, 0, decryptedDataLen);

		Object decrypted; 
		if(aesInfo.getOutputEncoding() == ByteEncoding.BASE2)
			decrypted = Arrays.copyOf(decryptedText, decryptedDataLen);
		else
			decrypted =  MiscUtil.getString(Arrays.copyOf(decryptedText, decryptedDataLen), aesInfo.getOutputEncoding());
		
		return decrypted;
	}

	@Override
	public Object rekey(Object value_, AbstractActionConfig oldConfig_, AbstractActionConfig newConfig_, Vpkcs11Session session_, Long oldKeyId_, Long newKeyId_, Object oldKeyoverride, Object newKeyoverride) throws Exception {
		Object decrypted = decrypt(value_, oldConfig_, session_, oldKeyId_, oldKeyoverride);
		Object encrypted = encrypt(decrypted, newConfig_, session_, newKeyId_, newKeyoverride);
		return encrypted;
	}
}

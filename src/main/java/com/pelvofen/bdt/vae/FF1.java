package com.pelvofen.bdt.vae;

import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.FF1Info;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.bdt.util.VbtException;
import com.pelvofen.pkcs11.wrapper.CK_MECHANISM;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of data encryption/decryption using the FF1 algorithm.
 * Note that FF1 needs two parameters - one is tweak and other is radix
 * Radix - the length of the configured character set.
 *
 */
public class FF1 implements EncryptionAlgo {

	private final static int UTF_MODE = 1;  // UTF encoding mode

	private static final Charset UTF_ENCODING = StandardCharsets.UTF_8;
	private static final int FF1_MIN_REQUIRED_LENGTH = 2;

	private static final Logger logger = LoggerFactory.getLogger(FF1.class);

	private byte[] getCharacterSetBytes(String charsetname) {
		// the built-in character set of that name, or else the name's own characters
		return VaeHelper.getCharacterSet(charsetname).getBytes(UTF_ENCODING);
	}

	@Override
	public Object encrypt(Object value_, AbstractActionConfig config_, Vpkcs11Session session_, Long key_id_, Object keyOverride) throws Exception {
		if (MiscUtil.isEmpty(value_)) {
			return value_;
		}
		String StrValue="";
		if(value_ instanceof String) {
			StrValue= (String) value_;
		} else {
			throw new VbtException(value_.getClass()  + " data is not supported");
		}
		FF1Info config = (FF1Info) config_;
		String characterSet = VaeHelper.getCharacterSet(config.getCharacterSet());
		// remove non-charset characters
		String plaintext = VaeHelper.removeNonCharsetChars(StrValue, 
				characterSet);
		int keepleft = config.getKeepleft();
		int keepright = config.getKeepright();
		String data = VaeHelper.trimLeftRightChars(plaintext, keepleft, keepright);
		if (config.isAllowSingleCharInputs()) {
			// inputs shorter than the minimum length are returned unchanged
			if (data.length() < FF1_MIN_REQUIRED_LENGTH) {
				return value_;
			}
		}
		else if (StringUtils.isEmpty(data)) {
			throw new VbtException("Not enough input characters left to encrypt.");
		}

		int encryptedDataLen = 0; 
		byte[] outText = new byte[0];
		String encrypted = null;

		byte[] plainBytes = data.getBytes(UTF_ENCODING);
		int plainBytesLen = plainBytes.length; 
		byte[] charSet  = getCharacterSetBytes(config.getCharacterSet()); 
		byte[] tweakSet = config.getTweak();

		if (StringUtils.isNotEmpty((String)keyOverride)) {
		    try {
		    	tweakSet = MiscUtil.parseHexBinary((String) keyOverride);
		    }
		    catch (IllegalArgumentException iax) {
		    	logger.warn("failed to parse tweak source hex value {}. It will be treated as ascii string", (String) keyOverride);
		    	tweakSet = ((String) keyOverride).getBytes();
		    }
	    }
    
		 byte[] radix = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) characterSet.length()).array();
	    byte[] len = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(charSet.length).array();
	    byte[] tweakLen = ByteBuffer.allocate(4).putInt(tweakSet != null ? tweakSet.length : 0).array();
	    
	    ByteArrayOutputStream ivBytes = new ByteArrayOutputStream(11 + charSet.length + ((tweakSet != null) ? tweakSet.length : 0));
	    DataOutputStream dos = new DataOutputStream(ivBytes);
	    dos.write(len);
	    dos.write(tweakLen);
	    dos.write(radix);
	    dos.write(UTF_MODE);
	    dos.write(charSet, 0, charSet.length);
	    if(tweakSet != null)
	    	dos.write(tweakSet, 0, tweakSet.length);
	    dos.flush();
	       
		CK_MECHANISM encMech = new CK_MECHANISM(2147500034L, ivBytes.toByteArray());

		session_.p11.C_EncryptInit(session_.sessionHandle, encMech, key_id_);
		encryptedDataLen = session_.p11.C_Encrypt(session_.sessionHandle, plainBytes, 0, plainBytesLen, outText, 0, 0);
		byte[] encryptedText = new byte[encryptedDataLen];
		encryptedDataLen = session_.p11.C_Encrypt(session_.sessionHandle, plainBytes, 0, plainBytesLen, encryptedText, 0, encryptedDataLen);
		encrypted=  new String(encryptedText, 0, encryptedDataLen, UTF_ENCODING);
		// Add previously removed characters
		encrypted = VaeHelper.putLeftRightChars(plaintext, encrypted, keepleft, keepright);
		// Add previously removed non-charset characters
		encrypted = VaeHelper.putNonCharsetChars(StrValue, encrypted,
				characterSet);
		return encrypted;
	}

	@Override
	public Object decrypt(Object value_, AbstractActionConfig config_, Vpkcs11Session session_, Long key_id_, Object keyOverride) throws Exception {
		if (MiscUtil.isEmpty(value_)) {
			return value_;
		}
		String StrValue="";
		if(value_ instanceof String) {
			StrValue= (String) value_;
		} else {
			throw new VbtException(value_.getClass()  +  " data is not supported");
		}
		FF1Info config = (FF1Info) config_;
	
		String characterSet = VaeHelper.getCharacterSet(config.getCharacterSet());
		// remove non-charset characters
		String cipherText = VaeHelper.removeNonCharsetChars(StrValue, 
				characterSet);
		int keepleft = config.getKeepleft();
		int keepright = config.getKeepright();
		String data = VaeHelper.trimLeftRightChars(cipherText, keepleft, keepright);
		if (config.isAllowSingleCharInputs()) {
			// inputs shorter than the minimum length are returned unchanged
			if (data.length() < FF1_MIN_REQUIRED_LENGTH) {
				return value_;
			}
		}
		else if (StringUtils.isEmpty(data)) {
			throw new VbtException("Not enough input characters left to encrypt.");
		}
		int decryptedDataLen = 0; 
		byte[] outText = new byte[0];
		String decrypted = null;

		byte[] encryptedText = data.getBytes(UTF_ENCODING);
		byte[] charSet  = getCharacterSetBytes(config.getCharacterSet()); 
		byte[] tweakSet = config.getTweak();

		if (StringUtils.isNotEmpty((String)keyOverride)) {
		    try {
		    	tweakSet = MiscUtil.parseHexBinary((String) keyOverride);
		    }
		    catch (IllegalArgumentException iax) {
		    	logger.warn("failed to parse tweak source hex value {}. It will be treated as ascii string", (String) keyOverride);
		    	tweakSet = ((String) keyOverride).getBytes();
		    }
	    }
    
		byte[] radix = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) characterSet.length()).array();
	    byte[] len = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(charSet.length).array();
	    byte[] tweakLen = ByteBuffer.allocate(4).putInt(tweakSet != null ? tweakSet.length : 0).array();
	    
	    ByteArrayOutputStream ivBytes = new ByteArrayOutputStream(11 + charSet.length + ((tweakSet != null) ? tweakSet.length : 0));
	    DataOutputStream dos = new DataOutputStream(ivBytes);
	    dos.write(len);
	    dos.write(tweakLen);
	    dos.write(radix);
	    dos.write(UTF_MODE);
	    dos.write(charSet, 0, charSet.length);
	    if(tweakSet != null)
	    	dos.write(tweakSet, 0, tweakSet.length);
	    dos.flush();
	       
		CK_MECHANISM decMech = new CK_MECHANISM(2147500034L, ivBytes.toByteArray());

		session_.p11.C_DecryptInit(session_.sessionHandle, decMech, key_id_);
		decryptedDataLen = session_.p11.C_Decrypt(session_.sessionHandle, encryptedText, 0, encryptedText.length, outText, 0, 0);
		byte[] decryptedText = new byte[decryptedDataLen];
		decryptedDataLen = session_.p11.C_Decrypt(session_.sessionHandle, encryptedText, 0, encryptedText.length, decryptedText, 0, decryptedDataLen);
		decrypted=  new String(decryptedText, 0, decryptedDataLen, UTF_ENCODING);
		// Add previously removed characters
		decrypted = VaeHelper.putLeftRightChars(cipherText, decrypted, keepleft, keepright);
		// Add previously removed non-charset characters
		decrypted = VaeHelper.putNonCharsetChars(StrValue, decrypted,
				characterSet);
		return decrypted;
	}

	@Override
	public Object rekey(Object value_, AbstractActionConfig oldConfig_, AbstractActionConfig newConfig_, Vpkcs11Session session_, Long oldKeyId_, Long newKeyId_, Object oldKeyoverride, Object newKeyoverride) throws Exception {
		String decrypted = (String)decrypt(value_, oldConfig_, session_, oldKeyId_, oldKeyoverride);
		String encrypted = (String)encrypt(decrypted, newConfig_, session_, newKeyId_, newKeyoverride);
		return encrypted;
	}

}

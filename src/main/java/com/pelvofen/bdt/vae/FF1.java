/*
 * Format-preserving encryption and decryption of String values with FF1 through a PKCS#11 session.
 * Each call drops characters outside the configured character set and strips keepleft/keepright
 * characters from the ends. Only the middle goes to the token. The stripped and dropped characters
 * are then put back in reverse order, so the output keeps the input's layout. The character set,
 * its length as the radix, and the tweak are packed into the mechanism parameter rather than an
 * IV.
 */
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

	/**
	 * Written as the single mode byte of the mechanism parameter. DataOutputStream.write(int)
	 * writes only the low byte.
	 */
	private final static int UTF_MODE = 1;  // UTF encoding mode

	private static final Charset UTF_ENCODING = StandardCharsets.UTF_8;
	/**
	 * When single-character inputs are allowed, a trimmed middle shorter than this is returned
	 * unchanged.
	 */
	private static final int FF1_MIN_REQUIRED_LENGTH = 2;

	private static final Logger logger = LoggerFactory.getLogger(FF1.class);

	/**
	 * Only String values are accepted; any other non-empty value raises VbtException naming its
	 * class.
	 */
	@Override
	public Object encrypt(Object value, AbstractActionConfig config, Vpkcs11Session session, Long keyID, Object param) throws Exception {
		if (MiscUtil.isEmpty(value)) {
			return value;
		}
		String strValue="";
		if(value instanceof String) {
			strValue= (String) value;
		} else {
			throw new VbtException(value.getClass()  + " data is not supported");
		}
		FF1Info ff1Config = (FF1Info) config;
		String characterSet = VaeHelper.getCharacterSet(ff1Config.getCharacterSet());
		// remove non-charset characters
		String plaintext = VaeHelper.removeNonCharsetChars(strValue, 
				characterSet);
		// keepleft and keepright count positions in the filtered text, not in the original value,
		// because non-charset characters are already removed.
		int keepleft = ff1Config.getKeepleft();
		int keepright = ff1Config.getKeepright();
		String data = VaeHelper.trimLeftRightChars(plaintext, keepleft, keepright);
		// With allowSingleCharInputs on, an empty or one-character middle returns the original
		// value untouched. With it off, only an empty middle is rejected, so a one-character
		// middle still goes to the token.
		if (ff1Config.isAllowSingleCharInputs()) {
			// inputs shorter than the minimum length are returned unchanged
			if (data.length() < FF1_MIN_REQUIRED_LENGTH) {
				return value;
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
		byte[] charSet  = characterSet.getBytes(UTF_ENCODING); 
		byte[] tweakSet = ff1Config.getTweak();

		// A non-empty param replaces the configured tweak: hex of any length first, otherwise the
		// string's bytes in the platform default charset. A null tweak is allowed and gives a
		// tweak length of 0 with no tweak bytes.
		if (StringUtils.isNotEmpty((String)param)) {
		    try {
		    	tweakSet = MiscUtil.parseHexBinary((String) param);
		    }
		    catch (IllegalArgumentException iax) {
		    	logger.warn("failed to parse tweak source hex value {}. It will be treated as ascii string", param);
		    	tweakSet = ((String) param).getBytes();
		    }
	    }
    
		 // radix is the charset's char count as a native-order short, while len below is its UTF-8
		 // byte count. These match only for single-byte characters. For example, "0123456789"
		 // gives radix 10 and len 10.
		 byte[] radix = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) characterSet.length()).array();
	    byte[] len = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(charSet.length).array();
	    byte[] tweakLen = ByteBuffer.allocate(4).putInt(tweakSet != null ? tweakSet.length : 0).array();
	    
	    // The parameter layout is 4 bytes of charset byte length in native order, then 4 bytes of
	    // tweak length in ByteBuffer's default big-endian order. Next come 2 radix bytes, 1 mode
	    // byte, the charset bytes and the tweak bytes, and 11 is that fixed header size. For
	    // example, a 10-digit set with an 8-byte tweak gives 29 bytes.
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
	       
		// The FF1 mechanism constant is used as is; no header bits are OR'd in.
		CK_MECHANISM encMech = new CK_MECHANISM(VaeHelper.CKM_THALES_FF1, ivBytes.toByteArray());

		session.p11.C_EncryptInit(session.sessionHandle, encMech, keyID);
		// Size query with a zero-length output, then the real call into a buffer of that size.
		encryptedDataLen = session.p11.C_Encrypt(session.sessionHandle, plainBytes, 0, plainBytesLen, outText, 0, 0);
		byte[] encryptedText = new byte[encryptedDataLen];
		encryptedDataLen = session.p11.C_Encrypt(session.sessionHandle, plainBytes, 0, plainBytesLen, encryptedText, 0, encryptedDataLen);
		// Token output is read as UTF-8, matching the plaintext encoding. Kept ends are restored
		// against plaintext before non-charset characters are restored against strValue. Reversing
		// this would place characters at the wrong positions.
		encrypted=  new String(encryptedText, 0, encryptedDataLen, UTF_ENCODING);
		// Add previously removed characters
		encrypted = VaeHelper.putLeftRightChars(plaintext, encrypted, keepleft, keepright);
		// Add previously removed non-charset characters
		encrypted = VaeHelper.putNonCharsetChars(strValue, encrypted,
				characterSet);
		return encrypted;
	}

	/**
	 * Uses the same filtering, trimming and parameter layout as encrypt. The character set,
	 * keepleft/keepright and tweak must equal those used at encryption.
	 */
	@Override
	public Object decrypt(Object value, AbstractActionConfig config, Vpkcs11Session session, Long keyID, Object param) throws Exception {
		if (MiscUtil.isEmpty(value)) {
			return value;
		}
		String strValue="";
		if(value instanceof String) {
			strValue= (String) value;
		} else {
			throw new VbtException(value.getClass()  +  " data is not supported");
		}
		FF1Info ff1Config = (FF1Info) config;
	
		String characterSet = VaeHelper.getCharacterSet(ff1Config.getCharacterSet());
		// remove non-charset characters
		String cipherText = VaeHelper.removeNonCharsetChars(strValue, 
				characterSet);
		int keepleft = ff1Config.getKeepleft();
		int keepright = ff1Config.getKeepright();
		String data = VaeHelper.trimLeftRightChars(cipherText, keepleft, keepright);
		if (ff1Config.isAllowSingleCharInputs()) {
			// inputs shorter than the minimum length are returned unchanged
			if (data.length() < FF1_MIN_REQUIRED_LENGTH) {
				return value;
			}
		}
		else if (StringUtils.isEmpty(data)) {
			throw new VbtException("Not enough input characters left to encrypt.");
		}
		int decryptedDataLen = 0; 
		byte[] outText = new byte[0];
		String decrypted = null;

		// The cipher middle uses characters from the same set, so it is sent as UTF-8 text just
		// like plaintext.
		byte[] encryptedText = data.getBytes(UTF_ENCODING);
		byte[] charSet  = characterSet.getBytes(UTF_ENCODING); 
		byte[] tweakSet = ff1Config.getTweak();

		if (StringUtils.isNotEmpty((String)param)) {
		    try {
		    	tweakSet = MiscUtil.parseHexBinary((String) param);
		    }
		    catch (IllegalArgumentException iax) {
		    	logger.warn("failed to parse tweak source hex value {}. It will be treated as ascii string", param);
		    	tweakSet = ((String) param).getBytes();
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
	       
		CK_MECHANISM decMech = new CK_MECHANISM(VaeHelper.CKM_THALES_FF1, ivBytes.toByteArray());

		session.p11.C_DecryptInit(session.sessionHandle, decMech, keyID);
		decryptedDataLen = session.p11.C_Decrypt(session.sessionHandle, encryptedText, 0, encryptedText.length, outText, 0, 0);
		byte[] decryptedText = new byte[decryptedDataLen];
		decryptedDataLen = session.p11.C_Decrypt(session.sessionHandle, encryptedText, 0, encryptedText.length, decryptedText, 0, decryptedDataLen);
		// Restores the ends against cipherText, the filtered input, then the dropped characters
		// against strValue.
		decrypted=  new String(decryptedText, 0, decryptedDataLen, UTF_ENCODING);
		// Add previously removed characters
		decrypted = VaeHelper.putLeftRightChars(cipherText, decrypted, keepleft, keepright);
		// Add previously removed non-charset characters
		decrypted = VaeHelper.putNonCharsetChars(strValue, decrypted,
				characterSet);
		return decrypted;
	}

	/**
	 * Both steps return Strings, or the original value when it is empty or too short, so the casts
	 * hold for String input. The old config's output becomes the new config's input, including its
	 * non-charset characters.
	 */
	@Override
	public Object rekey(Object value, AbstractActionConfig oldConfig, AbstractActionConfig newConfig, Vpkcs11Session session, Long oldKeyId, Long newKeyId, Object oldParam, Object newParam) throws Exception {
		String decrypted = (String)decrypt(value, oldConfig, session, oldKeyId, oldParam);
		String encrypted = (String)encrypt(decrypted, newConfig, session, newKeyId, newParam);
		return encrypted;
	}

}

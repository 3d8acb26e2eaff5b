/*
 * Format-preserving encryption and decryption of strings through a PKCS#11 session, using a vendor
 * mechanism whose parameter carries the tweak and the character set. Both directions take the same
 * path: drop characters outside the set, trim the kept left and right characters, and run the
 * middle through a two-pass native call. They then put back the kept ends and the dropped
 * characters. The mode field picks one of two parameter layouts. rekey chains decrypt under the
 * old config, key and tweak with encrypt under the new ones, both in the same mode.
 */
package com.pelvofen.bdt.vae;

import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.FPEMode;
import com.pelvofen.bdt.dto.policy.FpeInfo;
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

public class Fpe implements EncryptionAlgo {
  /**
   * Both methods treat a null mode like ASCII, and only FPEMode.UTF selects the Unicode parameter
   * layout.
   */
  private FPEMode mode = FPEMode.ASCII;

  //CK_FPE_PARAMETERS_FORMAT_MODE_UNICODE (CK_BBOOL)
  private static final int UTF_MODE_ENABLE = 1;
  // CK_FPE_PARAMETERS_FORMAT_MODE (int)
  private static final int UTF_MODE = 1;
  // input data is unicode (encoded in) UTF-8
  private static final Charset UTF_ENCODING = StandardCharsets.UTF_8;
  // min char needed for FPE alogith to work
  private static final int FPE_MIN_REQUIRED_LENGTH = 2;
  private static final Logger logger = LoggerFactory.getLogger(Fpe.class);

  public FPEMode getMode() {
    return mode;
  }

  public void setMode(FPEMode mode) {
    this.mode = mode;
  }

  @Override
  public Object encrypt(Object value,
                        AbstractActionConfig config,
                        Vpkcs11Session session,
                        Long keyID,
                        Object param) throws Exception {

    if (MiscUtil.isEmpty(value)) {
      return value;
    }

    // Throws ClassCastException unless the config is an FpeInfo. The character set resolved next
    // is used for filtering, for the mechanism parameter and for reinsertion, so all three agree.
    final FpeInfo fpeConfig = (FpeInfo) config;

    final String characterSet = VaeHelper.getCharacterSet(fpeConfig.getCharacterSet());

    // remove input characters which is not allowed within the selected character set
    final String plaintext = VaeHelper.removeNonCharsetChars((String) value, characterSet);

    //this is the string we will send into the encrypt/decrypt subroutine after chopping off the kept left and right characters
    final int keepleft = fpeConfig.getKeepleft();
    final int keepright = fpeConfig.getKeepright();
    final String data = VaeHelper.trimLeftRightChars(plaintext, keepleft, keepright);

    // in some case, input has too few chars left for the native FPE api
    // so we keep it intact if this is the case
    if (fpeConfig.isAllowSingleCharInputs()) {
      // With single-character inputs allowed, a middle shorter than FPE_MIN_REQUIRED_LENGTH (zero
      // or one character) returns the original value untouched, for example "7" with no kept ends.
      // Otherwise only an empty middle is rejected, and a single character reaches the native
      // call.
      if (data.length() < FPE_MIN_REQUIRED_LENGTH) {
        return value;
      }
    } else {
      if (StringUtils.isEmpty(data)) {
        throw new VbtException("Not enough input characters left to encrypt.");
      }
    }

    int encryptedDataLen = 0;
    byte[] outText = new byte[]{};

    //outputs from the native calls
    final byte[] encryptedText;
    String encrypted = null;

    byte[] tweak = fpeConfig.getTweak();
    // A per-call tweak overrides the config tweak. Hex parsing is tried first, and if it throws
    // IllegalArgumentException the string's own bytes are used instead. A non-String param throws
    // ClassCastException here.
    if (StringUtils.isNotEmpty((String) param)) {
      try {
        tweak = MiscUtil.parseHexBinary((String) param, 8);
      } catch (final IllegalArgumentException e) {
        logger.warn("failed to parse tweak source hex value {}. It will be treated as ascii string", param);
        tweak = MiscUtil.getBytes((String) param, 8);
      }
    }

    if ((mode == null) || mode.equals(FPEMode.ASCII)) {
      //ascii
      final byte[] plainBytes = data.getBytes(UTF_ENCODING);
      final int plainBytesLen = plainBytes.length;

      // mechanism parameter: tweak, charset length, charset
      final byte[] charSet = characterSet.getBytes(UTF_ENCODING);
      // ASCII parameter layout is 8 tweak bytes, one byte with the charset's UTF-8 byte length,
      // then the charset bytes. For the charset "0123456789" that is 8 + 1 + 10 = 19 bytes.
      // write(tweak, 0, 8) needs a tweak of at least 8 bytes and ignores any beyond them.
      final ByteArrayOutputStream fpeIVBytes = new ByteArrayOutputStream(9 + charSet.length);
      final DataOutputStream dos = new DataOutputStream(fpeIVBytes);
      dos.write(tweak, 0, 8);
      dos.write(charSet.length & 0xFF);
      dos.write(charSet, 0, charSet.length);
      dos.flush();

      // vendor-defined FPE mechanism
      final CK_MECHANISM encMech = new CK_MECHANISM(2147500033L, fpeIVBytes.toByteArray());

      // encrypt
      session.p11.C_EncryptInit(session.sessionHandle, encMech, keyID);
      // Two passes: this call gets a zero-length output buffer and is used only for the length it
      // returns. The array is then sized to that length, and the second call, with no new
      // C_EncryptInit, fills it.
      encryptedDataLen = session.p11.C_Encrypt(session.sessionHandle,
                                               plainBytes,
                                               0,
                                               plainBytesLen,
                                               outText,
                                               0,
                                               0);


      encryptedText = new byte[encryptedDataLen];


      encryptedDataLen = session.p11.C_Encrypt(session.sessionHandle,
                                               plainBytes,
                                               0,
                                               plainBytesLen,
                                               encryptedText,
                                               0,
                                               encryptedDataLen);


      // Only as many bytes as the second call reports are decoded as UTF-8.
      encrypted = new String(encryptedText, 0, encryptedDataLen, UTF_ENCODING);

    } else if (mode.equals(FPEMode.UTF)) {

      //unicode mode
      final byte[] plainBytes = data.getBytes(UTF_ENCODING);
      final int plainBytesLen = plainBytes.length;

      // mechanism parameter: tweak, unicode flags, radix, charset length, charset
      final byte[] charSet = characterSet.getBytes(UTF_ENCODING);
      // Unicode layout is 8 tweak bytes, two flag bytes, a 2-byte radix and a 4-byte charset byte
      // length, both in the platform's native byte order, then the charset bytes. That is 16 bytes
      // plus the charset. The radix counts UTF-16 chars while the length counts UTF-8 bytes, so
      // for the charset "äb" the radix is 2, the length is 3 and the parameter is 19 bytes.
      final byte[] radix = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) characterSet.length()).array();
      final byte[] len = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(charSet.length).array();
      final ByteArrayOutputStream fpeIVBytes = new ByteArrayOutputStream(16 + charSet.length);
      final DataOutputStream dos = new DataOutputStream(fpeIVBytes);
      dos.write(tweak, 0, 8);
      // DataOutputStream.write(int) keeps only the low byte, so each flag takes exactly one byte.
      dos.write(UTF_MODE_ENABLE);
      dos.write(UTF_MODE);
      dos.write(radix);
      dos.write(len);
      dos.write(charSet, 0, charSet.length);
      dos.flush();

      // encrypt
      final CK_MECHANISM encMech = new CK_MECHANISM(2147500033L, fpeIVBytes.toByteArray());
      session.p11.C_EncryptInit(session.sessionHandle, encMech, keyID);
      // Same length query with an empty buffer, then a fill into an array of the reported size, as
      // in the ASCII branch.
      encryptedDataLen = session.p11.C_Encrypt(session.sessionHandle,
                                               plainBytes,
                                               0,
                                               plainBytesLen,
                                               outText,
                                               0,
                                               0);


      encryptedText = new byte[encryptedDataLen];


      encryptedDataLen = session.p11.C_Encrypt(session.sessionHandle,
                                               plainBytes,
                                               0,
                                               plainBytesLen,
                                               encryptedText,
                                               0,
                                               encryptedDataLen);


      encrypted = new String(encryptedText, 0, encryptedDataLen, UTF_ENCODING);
    }

    // insert back unchanged left and right portion
    encrypted = VaeHelper.putLeftRightChars(plaintext, encrypted, keepleft, keepright);
    // insert back non supported character set portion into its original position
    encrypted = VaeHelper.putNonCharsetChars((String) value, encrypted, characterSet);
    // Reinsertion ran in reverse order of removal: the kept ends were put back against the
    // filtered plaintext, then the non-charset characters against the original value.
    return encrypted;
  }

  @Override
  public Object decrypt(Object value, AbstractActionConfig config, Vpkcs11Session session, Long keyID, Object param) throws Exception {
    // Mirrors encrypt step for step, with the same filtering, trimming, minimum-length rule and
    // tweak choice. The charset and tweak must match those used to encrypt for the mechanism
    // parameter bytes to be identical.
    if (MiscUtil.isEmpty(value)) {
      return value;
    }

    final FpeInfo fpeConfig = (FpeInfo) config;

    final String characterSet = VaeHelper.getCharacterSet(fpeConfig.getCharacterSet());

    // remove input characters which is not allowed within the selected character set
    final String cipherText = VaeHelper.removeNonCharsetChars((String) value, characterSet);

    //this is the string we will send into the encrypt/decrypt subroutine after chopping off the kept left and right characters
    final int keepleft = fpeConfig.getKeepleft();
    final int keepright = fpeConfig.getKeepright();
    final String data = VaeHelper.trimLeftRightChars(cipherText, keepleft, keepright);

    // in some case, input has too few chars left for the native FPE api
    // so we keep it intact if this is the case
    if (fpeConfig.isAllowSingleCharInputs()) {
      // Short middles come back unchanged here just as encrypt leaves them unchanged, so such
      // values pass through both directions as they are.
      if (data.length() < FPE_MIN_REQUIRED_LENGTH) {
        return value;
      }
    } else {
      if (StringUtils.isEmpty(data)) {
        throw new VbtException("Not enough input characters left to encrypt.");
      }
    }

    int decryptedDataLen = 0;
    byte[] outText = new byte[0];
    String decrypted = null;

    byte[] tweak = fpeConfig.getTweak();
    if (StringUtils.isNotEmpty((String) param)) {
      try {
        tweak = MiscUtil.parseHexBinary((String) param, 8);
      } catch (final IllegalArgumentException e) {
        logger.warn("failed to parse tweak source hex value {}. It will be treated as ascii string", param);
        tweak = MiscUtil.getBytes((String) param, 8);
      }
    }


    if ((mode == null) || mode.equals(FPEMode.ASCII)) {
      //ascii

      // ciphertext bytes
      final byte[] encryptedText = data.getBytes(UTF_ENCODING);
      // mechanism parameter: tweak, charset length, charset
      final byte[] charSet = characterSet.getBytes(UTF_ENCODING);
      // Parameter built exactly as in encrypt's ASCII branch; only the init and the call switch to
      // decryption.
      final ByteArrayOutputStream fpeIVBytes = new ByteArrayOutputStream(9 + charSet.length);
      final DataOutputStream dos = new DataOutputStream(fpeIVBytes);
      dos.write(tweak, 0, 8);
      dos.write(charSet.length & 0xFF);
      dos.write(charSet, 0, charSet.length);
      dos.flush();

      // decrypt
      // decrypt initialize, where mechanism's parameter includes tweak
      final CK_MECHANISM encMech = new CK_MECHANISM(2147500033L, fpeIVBytes.toByteArray());
      session.p11.C_DecryptInit(session.sessionHandle, encMech, keyID);

      // Two passes again: a length query with an empty buffer, then a fill into an array of that
      // size, both after the single C_DecryptInit.
      decryptedDataLen = session.p11.C_Decrypt(session.sessionHandle,
                                               encryptedText,
                                               0,
                                               encryptedText.length,
                                               outText,
                                               0,
                                               0);

      final byte[] decryptedText = new byte[decryptedDataLen];


      decryptedDataLen = session.p11.C_Decrypt(session.sessionHandle,
                                               encryptedText,
                                               0,
                                               encryptedText.length,
                                               decryptedText,
                                               0,
                                               decryptedDataLen);

      decrypted = new String(decryptedText, 0, decryptedDataLen, UTF_ENCODING);


    } else if (mode.equals(FPEMode.UTF)) {
      //unicode mode
      // ciphertext bytes
      final byte[] encryptedText = data.getBytes(UTF_ENCODING);

      // mechanism parameter: tweak, unicode flags, radix, charset length, charset
      final byte[] charSet = characterSet.getBytes(UTF_ENCODING);
      // Same Unicode layout as encrypt, with the radix in chars and the length in UTF-8 bytes,
      // both in native byte order.
      final byte[] radix = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) characterSet.length()).array();
      final byte[] len = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(charSet.length).array();
      final ByteArrayOutputStream fpeIVBytes = new ByteArrayOutputStream(16 + charSet.length);
      final DataOutputStream dos = new DataOutputStream(fpeIVBytes);
      dos.write(tweak, 0, 8);
      dos.write(UTF_MODE_ENABLE);
      dos.write(UTF_MODE);
      dos.write(radix);
      dos.write(len);
      dos.write(charSet, 0, charSet.length);
      dos.flush();

      // decrypt
      // decrypt initialize, where mechanism's parameter includes tweak
      final CK_MECHANISM encMech = new CK_MECHANISM(2147500033L, fpeIVBytes.toByteArray());

      session.p11.C_DecryptInit(session.sessionHandle, encMech, keyID);

      // Length query first; the result sizes decryptedText for the filling call below.
      decryptedDataLen = session.p11.C_Decrypt(session.sessionHandle,
                                               encryptedText,
                                               0,
                                               encryptedText.length,
                                               outText,
                                               0,
                                               0);

      final byte[] decryptedText = new byte[decryptedDataLen];


      decryptedDataLen = session.p11.C_Decrypt(session.sessionHandle,
                                               encryptedText,
                                               0,
                                               encryptedText.length,
                                               decryptedText,
                                               0,
                                               decryptedDataLen);


      decrypted = new String(decryptedText, 0, decryptedDataLen, UTF_ENCODING);
    }

    // insert back the unchanged left and right portions to the decrypted text
    decrypted = VaeHelper.putLeftRightChars(cipherText, decrypted, keepleft, keepright);
    // insert back non supported character set portion into its original position
    decrypted = VaeHelper.putNonCharsetChars((String) value, decrypted, characterSet);
    // Kept ends are restored against the filtered ciphertext, then the non-charset characters
    // against the original input.
    return decrypted;
  }

  @Override
  public Object rekey(Object value,
                      AbstractActionConfig oldConfig,
                      AbstractActionConfig newConfig,
                      Vpkcs11Session session,
                      Long oldKey,
                      Long newKey,
                      Object oldparam,
                      Object newparam) throws Exception {
    // Decrypt's result, a String or the untouched input, goes straight to encrypt with the new
    // config, key and tweak. Both calls share this session and this instance's mode.
    final Object decrypted = decrypt(value, oldConfig, session, oldKey, oldparam);
    return encrypt(decrypted, newConfig, session, newKey, newparam);
  }
}

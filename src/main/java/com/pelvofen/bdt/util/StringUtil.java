/*
 * Static string helpers for backslash-escaping a chosen substring, Java-style escaping, converting
 * field values to and from byte arrays through ByteEncoding, quoting object names, and checking
 * IPv4 addresses. The hex-literal flag links the two object conversions: encrypt-mode output is
 * wrapped as x'...', and decrypt-mode input has that wrapper stripped. Both conversions must
 * therefore see the same flag value for a round trip to line up. Object-name quoting follows
 * AbstractInfo.isCaseSensitive().
 */
package com.pelvofen.bdt.util;

import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.dto.policy.ByteEncoding;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.translate.AggregateTranslator;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.EntityArrays;
import org.apache.commons.lang3.text.translate.LookupTranslator;
import org.apache.commons.lang3.text.translate.OctalUnescaper;

public class StringUtil {


    /**
     * Mutable static shared by every caller and read on each conversion, so it has to be set
     * before any convertToByteArrayFromObject or three-argument convertToList call that depends on
     * it.
     */
    public static boolean enableHexLiteral = false;

    /**
     * Matches one octet from 0 to 255. The two pieces concatenate to (0|1)\d{2}, so the
     * alternatives cover one or two digits, 000 to 199, 200 to 249, and 250 to 255; 256 matches
     * none of them.
     */
    private static String zeroTo255 = "(\\d{1,2}|(0|1)\\"+ "d{2}|2[0-4]\\d|25[0-5])";

    private static final String escapeString = "\\\\";

    /**
     * Quotes and backslashes are escaped first, then control characters such as a newline become
     * \n through the chained translator.
     */
    private static final CharSequenceTranslator ESCAPE_JAVA =
        new LookupTranslator(
                new String[][] {
                    { "\"", "\\\"" },
                    { "\\", escapeString },
                })
            .with(
                new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE())
            );

    /**
     * At each position the translators are tried in order: octal escapes, then control escapes
     * such as \n, then \\, \" and \'. Last, a lone backslash before any other character is
     * dropped, so a\qb becomes aqb.
     */
    private static final CharSequenceTranslator UNESCAPE_JAVA =
        new AggregateTranslator(
            new OctalUnescaper(),
            new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_UNESCAPE()),
            new LookupTranslator(
                    new String[][] {
                        { "\\\\", "\\" },
                        { "\\\"", "\"" },
                        { "\\'", "'" },
                        { "\\", "" }
                    })
              );


    /**
     * Prefixes every occurrence of escapeInput in the input with a backslash.
     * 
     * @param input
     * @param escapeInput
     * @return
     */
    public static String escapeString(String input, String escapeInput) {
        if (StringUtils.isEmpty(input) || StringUtils.isEmpty(escapeInput)) {
            return input;
        }
        // In the replacement, \\ yields one literal backslash, so escapeString("a,b", ",") gives
        // a\,b.
        String escapeString = "\\\\"+escapeInput;
        // Quoting makes characters such as "." or "|" match literally instead of as regex
        // operators.
        Pattern p = Pattern.compile(Pattern.quote(escapeInput));
        Matcher m = p.matcher(input);
        input = m.replaceAll(escapeString);
        return input;
    }

    /**
     * Removes the backslash before every occurrence of unEscapeInput in the input, the reverse of
     * escapeString.
     * 
     * @param input
     * @param unEscapeInput
     * @return
     */
    public static String unEscapeString(String input, String unEscapeInput) {
        if (StringUtils.isEmpty(input) || StringUtils.isEmpty(unEscapeInput)) {
            return input;
        }
        // Reverses escapeString: for example a\,b with "," gives a,b. quoteReplacement keeps the
        // replacement literal.
        String escapeString = "\\"+unEscapeInput;
        Pattern p = Pattern.compile(Pattern.quote(escapeString));
        Matcher m = p.matcher(input);
        input = m.replaceAll(Matcher.quoteReplacement(unEscapeInput));
        return input;
    }

    /**
     * Doubles every backslash in the input.
     *
     * @param input
     * @return
     */
    public static String escapeBackslash(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        // The pattern matches one backslash, and this replacement string emits two, so a\b becomes
        // a\\b.
        String escapeString = "\\\\\\\\";
        input = input.replaceAll("\\\\", escapeString);
        return input;
    }

    /**
     * This method for escape java
     * 
     * @param input
     * @return
     */
    public static String escapeJava(final String input) {
        return ESCAPE_JAVA.translate(input);
    }

    /**
     * This method for unescape java
     * 
     * @param input
     * @return
     */
    public static String unEscapeJava(final String input) {
        return UNESCAPE_JAVA.translate(input);
    }


    /**
     * Null rows stay null, so each output position lines up with its input row.
     */
    public static List<String> convertToList(byte[][] encryptedData, Charset encoding) {
        List<String> values = new ArrayList<String>();

        for (int i = 0; i < encryptedData.length; i++) {
            if (encryptedData[i] != null) {
                values.add(new String(encryptedData[i],encoding ));
            } else {
                values.add(null);
            }
        }

        return values;
    }

    /**
     * Rows for null fields stay null, and the result has exactly fields.size() rows.
     */
    public static byte[][] convertToByteArray(List<String> fields, ByteEncoding byteEncoding) {
        byte[][] result = new byte[fields.size()][];

        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i) != null) {
                result[i] = MiscUtil.getBytes(fields.get(i), byteEncoding);
            }
        }

        return result;
    }
    
    /**
     * Values that are not byte arrays are cast to String, so any other type throws
     * ClassCastException unless the hex-literal step has first replaced it with its toString().
     */
    public static byte[][] convertToByteArrayFromObject(List<Object> fields, ByteEncoding byteEncoding, int opMode) {
        byte[][] result = new byte[fields.size()][];

        for (int i = 0; i < fields.size(); i++) {
            // In Cipher.DECRYPT_MODE with hex literals on, an x'...' wrapper is stripped and the
            // stripped string is written back into the caller's list. Byte arrays are left as they are.
            if (enableHexLiteral && opMode == Cipher.DECRYPT_MODE && fields.get(i) != null && !(fields.get(i) instanceof byte[])) {
                fields.set(i, removePrefix(fields.get(i).toString()));
            }
            if (fields.get(i) != null) {
                if (fields.get(i) instanceof byte[]) {
                    result[i] = MiscUtil.parseBytes((byte[])fields.get(i), byteEncoding);
                } else {
                    result[i] = MiscUtil.getBytes((String)fields.get(i), byteEncoding);
                }
            }
        }

        return result;
    }
    
    public static List<Object> convertToList(byte[][] encryptedData, ByteEncoding encoding, int opMode) {
        List<Object> values = new ArrayList<Object>();

        for (int i = 0; i < encryptedData.length; i++) {
            // BASE2 values stay byte arrays. Other encodings are wrapped as x'...' only in
            // Cipher.ENCRYPT_MODE with hex literals on, and empty or null entries are never wrapped.
            if (encoding == ByteEncoding.BASE2 &&  ObjectUtils.isNotEmpty(encryptedData[i])) {
                values.add(encryptedData[i]);
            } else if (opMode == Cipher.ENCRYPT_MODE &&  enableHexLiteral && ObjectUtils.isNotEmpty(encryptedData[i])) {
                values.add("x'"+ MiscUtil.getString(encryptedData[i], encoding)+"'");
            } else {                
                values.add(MiscUtil.getString(encryptedData[i], encoding));
            }
        }
        return values;
    }


    /**
     * Drops the leading x' and whatever the last character is, so x'AB' becomes AB.
     */
    public static String removePrefix(String value) {
        if (value != null && value.startsWith("x'")) {
            return value.substring(2, value.length()-1);
        }
        return value;
    }
    
    /**
     * Empty or null input gives null. In case-sensitive mode the name is wrapped in double quotes,
     * so inner spaces are kept, and input that already starts with a quote is rejected. Otherwise
     * the value is trimmed and upper-cased, so " emp " becomes EMP.
     */
    public static String getProcessedValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        if (AbstractInfo.isCaseSensitive()) {
            if (value.startsWith("\"")) {
                throw new VbtException("Invalid Object Name");
            }
            StringBuffer sb = new StringBuffer();
            sb.append("\"");
            sb.append(value);
            sb.append("\"");
            return sb.toString().trim();
        } else {
            return value.trim().toUpperCase();
        }
    }
    
    /**
     * Inverse of getProcessedValue's quoting. It strips the first and last character only in
     * case-sensitive mode when the value starts with a quote, so "Emp" in quotes becomes Emp.
     */
    public static String getUnEnclosedValue(String value) {
        if (value == null) {
            return null;
        }
        String str = value;
        if (AbstractInfo.isCaseSensitive() && value.startsWith("\"")) {
            str = value.substring(1, value.length()-1);
        }
        return str;
    }
    
    
    public static boolean validateIPAddress(String hostIP) {

        final String regex = zeroTo255+"\\."
                +zeroTo255+"\\."
                +zeroTo255+"\\."
                +zeroTo255;
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(hostIP);

        return matcher.matches();
    }

}

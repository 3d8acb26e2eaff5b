/*
 * Defines string codes, each built at compile time from a prefix, a separator and a four-digit
 * number, so that VAL_CONFIGFILE_NOT_LOADED, for instance, is "VAL-1001". There are two families:
 * VAL codes run from 1001 to 1051 and USR codes from 1001 to 1008, so a number can occur in both
 * and only the prefix tells them apart. The class holds only constants and no behaviour, and
 * callers use the fields rather than repeating the literals.
 */
package com.pelvofen.bdt.util;

public class MessageCodes {


    /**
     * Every code is a constant expression of String literals, so the compiler copies the final
     * text into each class that reads a field. A changed prefix, separator or number reaches those
     * callers only after they are recompiled too.
     */
    public static final String PREFIX_VAL                                    = "VAL";
    public static final String PREFIX_USER_INPUT                             = "USR";
    /**
     * MiscUtil.appendTimestamp also uses this separator to join a file name and its timestamp, so
     * changing it alters generated file names as well as every code.
     */
    public static final String SEPARATOR                                     = "-";

    /**
     * No VAL number is used twice, so a new VAL code should take the next free number, currently
     * 1052, to keep the strings distinct.
     */
    public static final String VAL_CONFIGFILE_NOT_LOADED                        = PREFIX_VAL + SEPARATOR + "1001";
    public static final String VAL_INPUT_DIR_NOT_EXISTS                         = PREFIX_VAL + SEPARATOR + "1002";
    public static final String VAL_OUTPUT_DIR_NOT_EXISTS                        = PREFIX_VAL + SEPARATOR + "1003";
    public static final String VAL_INVALID_BATCH_SIZE                           = PREFIX_VAL + SEPARATOR + "1004";
    public static final String VAL_INVALID_THREAD_COUNT                         = PREFIX_VAL + SEPARATOR + "1005";
    public static final String VAL_INVALID_POLICY                               = PREFIX_VAL + SEPARATOR + "1006";
    public static final String VAL_INVALID_POLICY_ID                            = PREFIX_VAL + SEPARATOR + "1007";
    public static final String VAL_INVALID_POLICY_NAME                          = PREFIX_VAL + SEPARATOR + "1008";
    public static final String VAL_INVALID_DELIMITER                            = PREFIX_VAL + SEPARATOR + "1009";
    public static final String VAL_INPUTFILE_NOT_EXISTS                         = PREFIX_VAL + SEPARATOR + "1010";
    public static final String VAL_INVALID_OUTPUTFILE                           = PREFIX_VAL + SEPARATOR + "1011";
    public static final String VAL_INVALID_COLUMN_CONFIG                        = PREFIX_VAL + SEPARATOR + "1012";
    public static final String VAL_VAE_LOADING_FAILED                           = PREFIX_VAL + SEPARATOR + "1013";
    public static final String VAL_VAE_KEY_NOT_FOUND                            = PREFIX_VAL + SEPARATOR + "1014";
    public static final String VAL_INVALID_COLUMN_INDEX                         = PREFIX_VAL + SEPARATOR + "1015";
    public static final String VAL_INVALID_COLUMN_NAME                          = PREFIX_VAL + SEPARATOR + "1016";
    public static final String VAL_INVALID_ACTION                               = PREFIX_VAL + SEPARATOR + "1017";
    public static final String VAL_INVALID_ACTION_LIST                          = PREFIX_VAL + SEPARATOR + "1018";
    public static final String VAL_VTS_CONNECT_FAILED                           = PREFIX_VAL + SEPARATOR + "1019";
    public static final String VAL_VTS_CONNECT_ERROR                            = PREFIX_VAL + SEPARATOR + "1020";
    public static final String VAL_INVALID_VAE_PIN                              = PREFIX_VAL + SEPARATOR + "1021";
    public static final String VAL_INVALID_VTS_PASSWORD                         = PREFIX_VAL + SEPARATOR + "1022";
    public static final String VAL_INVALID_SERVER_SSL_CONFIG                    = PREFIX_VAL + SEPARATOR + "1023";
    public static final String VAL_INVALID_CLIENT_SSL_CONFIG                    = PREFIX_VAL + SEPARATOR + "1024";
    public static final String VAL_EMPTY_TRUSTSTORE_PATH                        = PREFIX_VAL + SEPARATOR + "1025";
    public static final String VAL_TRUSTSTORE_NOT_EXISTS                        = PREFIX_VAL + SEPARATOR + "1026";
    public static final String VAL_EMPTY_KEYSTORE_PATH                          = PREFIX_VAL + SEPARATOR + "1027";
    public static final String VAL_KEYSTORE_NOT_EXISTS                          = PREFIX_VAL + SEPARATOR + "1028";

    public static final String VAL_INVALID_SSL_CONFIG                           = PREFIX_VAL + SEPARATOR + "1029";
    public static final String VAL_DUPLICATE_COLUMN_POSITION                    = PREFIX_VAL + SEPARATOR + "1030";
    public static final String VAL_INVALID_IV_LENGTH                            = PREFIX_VAL + SEPARATOR + "1031";
    public static final String VAL_INVALID_TWEAK_LENGTH                         = PREFIX_VAL + SEPARATOR + "1032";
    public static final String VAL_INVALID_CHARSET                              = PREFIX_VAL + SEPARATOR + "1033";
    public static final String VAL_INVALID_QUALIFIER                            = PREFIX_VAL + SEPARATOR + "1034";
    public static final String VAL_SAME_DELIMITER_QUALIFIER                     = PREFIX_VAL + SEPARATOR + "1035";
    public static final String VAL_DUPLICATE_ID                                 = PREFIX_VAL + SEPARATOR + "1036";

    /**
     * The sequence jumps from 1036 to 1038 here because 1037 is assigned further down, to
     * VAL_EMPTY_TABLE, so a search by number can land in either block.
     */
    public static final String VAL_INVALID_KEEPLEFT                             = PREFIX_VAL + SEPARATOR + "1038";
    public static final String VAL_INVALID_KEEPRIGHT                            = PREFIX_VAL + SEPARATOR + "1039";

    /**
     * The USR codes restart at 1001 under their own prefix, which gives "USR-1001" here, a
     * different string from "VAL-1001" above; a check on a code must compare the whole string, not
     * only the number.
     */
    public static final String USER_INPUT_VAE_PIN                               = PREFIX_USER_INPUT + SEPARATOR + "1001";
    public static final String USER_INPUT_VTS_PASSWORD                          = PREFIX_USER_INPUT + SEPARATOR + "1002";
    public static final String USER_INPUT_TRUSTSTORE_PASSWORD                   = PREFIX_USER_INPUT + SEPARATOR + "1003";
    public static final String USER_INPUT_KEYSTORE_PASSWORD                     = PREFIX_USER_INPUT + SEPARATOR + "1004";
    public static final String USER_INPUT_KEY_PASSWORD                          = PREFIX_USER_INPUT + SEPARATOR + "1005";

    /**
     * USR numbering has no gaps: 1006 and 1007 here and 1008 below, the last code in this family.
     */
    public static final String USER_INPUT_POLICY_SOURCE_PASSWORD                = PREFIX_USER_INPUT + SEPARATOR + "1006";
    public static final String USER_INPUT_POLICY_DESTINATION_PASSWORD           = PREFIX_USER_INPUT + SEPARATOR + "1007";

    public static final String USER_INPUT_PASSWORD                              = PREFIX_USER_INPUT + SEPARATOR + "1008";

    /**
     * This is the VAL-1037 that the earlier block skips; after it the VAL numbers resume at 1040
     * and rise by one per line to 1051.
     */
    public static final String VAL_EMPTY_TABLE                                  = PREFIX_VAL + SEPARATOR + "1037";
    /**
     * Several names from here on lack the VAL_ name prefix, for example FF1_LICENCE_INVALID,
     * DES_INVALID_PADDING and the DUPLICATE_ and EMPTY_ names, but they still build from
     * PREFIX_VAL, so their strings start with "VAL-".
     */
    public static final String FF1_LICENCE_INVALID                              = PREFIX_VAL + SEPARATOR + "1040";
    public static final String DES_INVALID_PADDING                              = PREFIX_VAL + SEPARATOR + "1041";
	public static final String VAL_INVALID_NAE_PASSWORD                         = PREFIX_VAL + SEPARATOR + "1042";
	public static final String VAL_NAE_CONNECT_FAILED                           = PREFIX_VAL + SEPARATOR + "1043";
	public static final String VAL_INVALID_POLICY_ID_LENGTH                     = PREFIX_VAL + SEPARATOR + "1044";
	public static final String VAL_EMPTY_COLUMN_CONFIG                          = PREFIX_VAL + SEPARATOR + "1045";
    public static final String VAL_DATAPROTECTION_CONNECT_ERROR                 = PREFIX_VAL + SEPARATOR + "1046";
    public static final String VAL_DATAPROTECTION_CONNECT_FAILED                = PREFIX_VAL + SEPARATOR + "1047";
    public static final String DUPLICATE_COLUMN_NAME                            = PREFIX_VAL + SEPARATOR + "1048";
    public static final String DUPLICATE_TARGET_COLUMN_NAME                     = PREFIX_VAL + SEPARATOR + "1049";
    public static final String EMPTY_ACTION                                     = PREFIX_VAL + SEPARATOR + "1050";
    public static final String IDENTITY_INSERT_ON                               = PREFIX_VAL + SEPARATOR + "1051";
}

/*
 * Shared string constants: a default config file path and the key that names it, success and error
 * labels, and a validation message prefix.
 */
package com.pelvofen.bdt.util;

public class StringResources {
    public static final String DEFAULT_CONFIG_PATH = "../conf/bdt.config";
    public static final String CONFIG_FILE_KEY = "config.file";

    public static final String SUCCESS_STRING = "Success";
    public static final String ERROR_STRING = "Error";

    // Validation strings
    public static final String VAL_CREATE_DESTINATION_TABLE_WITH_TARGET_COLUMN =
            "Create destination table is true therefore, the cipher text can't be stored in ";
}

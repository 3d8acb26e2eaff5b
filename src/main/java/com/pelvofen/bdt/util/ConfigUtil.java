/*
 * Reads and writes ConfigInfo as JSON by delegating to JsonUtil, logging each file it loads.
 */
package com.pelvofen.bdt.util;

import com.pelvofen.bdt.dto.config.ConfigInfo;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtil {

    private static final Logger logger = LoggerFactory.getLogger(ConfigUtil.class);

    public static ConfigInfo fromJson(String json) {
        return JsonUtil.fromJson(json, ConfigInfo.class);
    }

    public static ConfigInfo fromJsonFile(String filepath) throws IOException {
        logger.info("loading config file: {}", filepath);
        // A null parse result becomes an IOException that is caught below with everything else, so
        // every failure here leaves as VbtException with the cause's message appended.
        try {
            ConfigInfo c = JsonUtil.fromJsonFile(filepath, ConfigInfo.class);
            if (c == null) {
                throw new IOException("Failed to read/parse config file");
            }
            return c;
        } catch (Exception e) {
            throw new VbtException("Error loading config file. " + e.getMessage());
        }
    }

    /**
     * Unlike the string-path variant, this makes no null check and lets JsonUtil's own
     * VbtException pass through unchanged.
     */
    public static ConfigInfo fromJsonFile(File file) {
        logger.info("loading config file: {}", file.getPath());
        return JsonUtil.fromJsonFile(file, ConfigInfo.class);
    }

    /**
     * The string-path writer first moves any existing file aside to a derived name; the File
     * variant overwrites in place.
     */
    public static void toJsonFile(ConfigInfo config, String filepath, String copyright) 
            throws Exception {
        JsonUtil.toJsonFile(filepath, config, copyright);
    }

    public static void toJsonFile(ConfigInfo config, File file, String copyright) 
            throws Exception {
        JsonUtil.toJsonFile(file, config, copyright);
    }
}

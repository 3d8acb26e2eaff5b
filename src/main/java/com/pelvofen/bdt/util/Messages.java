package com.pelvofen.bdt.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up message texts by code (see MessageCodes) in the "messages" resource bundle and fills
 * in their {0}, {1}... placeholders with MessageFormat. A key that is not in the bundle, such as a
 * plain message, is returned unchanged and unformatted.
 */
public class Messages {

    private static final String BUNDLE_NAME = "messages";
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    private static final Logger logger = LoggerFactory.getLogger(Messages.class);

    private Messages() {
    }

    /**
     * The text for key, formatted without arguments, so a doubled single quote comes out as one.
     */
    public static String getString(String key) {
        return getString(key, new Object[0]);
    }

    public static String getString(String key, Object... params) {
        if (key == null || !RESOURCE_BUNDLE.containsKey(key)) {
            logger.trace("No message for key {}", key);
            return key;
        }
        return MessageFormat.format(RESOURCE_BUNDLE.getString(key), params);
    }
}

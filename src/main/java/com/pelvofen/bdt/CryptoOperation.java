package com.pelvofen.bdt;

import com.ingrian.internal.ilc.IngrianLogService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log service handed to the JCE provider at start-up: the provider's messages go to the
 * application log.
 */
public class CryptoOperation implements IngrianLogService {

    private static final Logger logger = LoggerFactory.getLogger(CryptoOperation.class);

    @Override
    public void debug(String message) {
        logger.debug(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }
}

/*
 * Tests the Data Protection service connection by building a MasterMindClient from the config. Any
 * exception during construction is logged and reported as VAL-1047. Otherwise the result stays
 * empty.
 */
package com.pelvofen.bdt.validator;

import com.pelvofen.bdt.centralconfig.MasterMindClient;
import com.pelvofen.bdt.dto.config.DataProtectionConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProtectionValidator {

    private static final Logger logger = LoggerFactory.getLogger(DataProtectionValidator.class);

    public static ValidatorResult validateConnection(DataProtectionConfig dataProtectionConfig){
        ValidatorResult result = new ValidatorResult();
        logger.info("Test Data Protection connection..");
        MasterMindClient dataProtectionClient = null;
        try {
            dataProtectionClient = MasterMindClient.getCentralConfigObj(dataProtectionConfig, 1);
            // A client with a null JWT still adds no error; only the success log line is skipped.
            if( dataProtectionClient.getJwt() != null) logger.info("Successful connection to Data Protection Service");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            result.put("VAL-1047");
            return result;
        }
        return result;
    }
}

/*
 * Checks a JDBC data source by requiring a non-empty connection URL and a driver class that can be
 * loaded by name. The repository type argument is not consulted.
 */
package com.pelvofen.bdt.validator;

import com.pelvofen.bdt.data.DataRepositoryType;
import com.pelvofen.bdt.dto.policy.data.JdbcDataInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class JdbcDataInfoValidator {

    private static final Logger logger = LoggerFactory.getLogger(JdbcDataInfoValidator.class);

    public ValidatorResult validate(JdbcDataInfo dataInfo, DataRepositoryType type) {
        ValidatorResult result = new ValidatorResult();

        if (StringUtils.isEmpty(dataInfo.getConnectionurl())) {
            result.put("Invalid connection url.", true);
        }

        if (StringUtils.isEmpty(dataInfo.getDriverclass())) {
            result.put("Driver class name not provided", true);
        } else {
            try {
                // Class.forName also runs the driver's static initializer. Only
                // ClassNotFoundException becomes a result entry; other errors raised during
                // loading propagate to the caller.
                Class.forName(dataInfo.getDriverclass());
            } catch (ClassNotFoundException e) {
                result.put("Driver class not found. Class name " + dataInfo.getDriverclass(), true);
                logger.error("Driver class not found. Class name " + dataInfo.getDriverclass());
            }
        }

        return result;
    }
}

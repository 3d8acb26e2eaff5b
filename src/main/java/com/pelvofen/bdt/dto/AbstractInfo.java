/*
 * Base class for the DTOs: toString returns the JSON built by JsonUtil, and a case-sensitivity
 * flag lives in a static field.
 */
package com.pelvofen.bdt.dto;

import com.pelvofen.bdt.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInfo {
    /**
     * Static, so building any subclass with this flag changes it for every instance; the
     * no-argument constructor leaves it as it is.
     */
    private static boolean caseSensitive;
    private static Logger logger = LoggerFactory.getLogger(AbstractInfo.class);

    public AbstractInfo(boolean caseSensitive) {
        AbstractInfo.caseSensitive = caseSensitive;
    }

    public AbstractInfo() {
    }
    public static boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public String toString() {
        return toJson();
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }
}

/*
 * Extends AbstractInfo with three private string fields: group, profile and data.
 */
package com.pelvofen.bdt.dto.vts.v2;

import com.pelvofen.bdt.dto.AbstractInfo;

public class DetokenInfo extends AbstractInfo {
    private String group;
    
    private String profile;
    
    private String data;
    
}

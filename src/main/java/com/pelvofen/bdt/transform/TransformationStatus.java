/*
 * Lists the three states a transformation run is reported in.
 */
package com.pelvofen.bdt.transform;

public enum TransformationStatus {
	FAILED, COMPLETED, EXECUTING, 
}

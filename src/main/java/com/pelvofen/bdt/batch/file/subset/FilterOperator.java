/*
 * Maps the operator text used in filter definitions to constants. fromString compares
 * case-insensitively, so "LIKE" and "like" both resolve, and any other text throws BDTException.
 */
package com.pelvofen.bdt.batch.file.subset;

import com.pelvofen.bdt.exception.BDTException;

public enum FilterOperator {
	EQUALS("="), LESS_THAN("<"), GREATER_THAN(">"), LESS_THAN_EQUAL("<="), GREATER_THAN_EQUAL(
			">="), LIKE("like"), NOT_EQUAL("!=");
	private String value;

	FilterOperator(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	public static FilterOperator fromString(String value) throws BDTException {
		for (FilterOperator operator : FilterOperator.values()) {

			if (operator.value.equalsIgnoreCase(value)) {
				return operator;
			}
		}
		throw new BDTException("Invalid filter operator value: " + value);
	}
}

/*
 * Holds one filter condition as three strings from JSON: selector, operator and expression, none
 * of them validated. Only the selector is passed through StringUtil.getProcessedValue when read.
 * The operator and expression come back exactly as given.
 */
package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.util.StringUtil;

public class DataSubsetFilter extends AbstractInfo 
{
	private String selector;
	private String operator;
	private String expression;

	@JsonCreator
	public DataSubsetFilter(@JsonProperty("selector") final String selector, 
											   @JsonProperty("operator") final String operator,
										       @JsonProperty("expression") final String expression) {
		this.selector = selector;
		this.operator = operator;
		this.expression = expression;
	}

	public String getSelector() {
		return StringUtil.getProcessedValue(selector);
	}

	public String getOperator() {
		return operator;
	}

	public String getExpression() {
		return expression;
	}
}

/*
 * Adds a key string, fixed at construction and read-only afterwards, to the action.
 */
package com.pelvofen.bdt.dto.policy;

public class AbstractEncryptActionConfig extends AbstractActionConfig 
{
	private String key;
	protected AbstractEncryptActionConfig(final Action action, final String key) {
		super(action);
		this.key = key;
	}
	public String getKey() {
		return key;
	}
}

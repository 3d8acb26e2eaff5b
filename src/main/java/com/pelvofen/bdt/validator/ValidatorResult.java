/*
 * Collects validation errors in a map keyed by message code or plain text, so a repeated key keeps
 * only its latest message; results are merged with putAll.
 */
package com.pelvofen.bdt.validator;

import com.pelvofen.bdt.util.Messages;

import java.util.HashMap;
import java.util.Map;

/**
 * Class holding various messages including errors.
 *
 */
public class ValidatorResult {


	private Map<String, String> errors = new HashMap<String, String>();


	/**
	 * A false flag stores nothing.
	 */
	public void put(String message, boolean isPlainMessage) {
		if (isPlainMessage)
			errors.put(message, message);
	}

	public void put(String key) {
		// The looked-up string is passed to the varargs overload as its only parameter.
		put(key, Messages.getString(key));
	}

	public void putAll(ValidatorResult result) {
		if (result != null) {
			errors.putAll(result.getErrors());
		}
	}

	public void put(String key, Object... params) {
		errors.put(key, Messages.getString(key, params));
	}

	public Map<String, String> getErrors() {
		return errors;
	}

	public String[] getErrorMessages() {
		if (errors == null || errors.size() < 1) {
			// Returns null rather than an empty array when there are no errors; the order
			// otherwise follows the HashMap.
			return null;
		}
		String[] errorMessages = new String[errors.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : errors.entrySet()) {
			errorMessages[i++] = entry.getValue();
		}
		return errorMessages;
	}

	public boolean hasErrors() {
		if (getErrors().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
}

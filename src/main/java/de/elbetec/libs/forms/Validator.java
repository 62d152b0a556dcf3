/*
 * Base validation rule read from a validator node; validate returns null on success, and
 * createErrorMessage prefers the node's message.
 */
package de.elbetec.libs.forms;

import java.util.HashMap;
import java.util.Map;

public class Validator {
	public String message = "";
	public String type;
	public boolean stopAfterValidation = false;
	public Map<String, String> properties = new HashMap<>();

	public String createErrorMessage(String defaultMsg) {
		// Falls back to defaultMsg only when message is empty.
		return !message.isEmpty() ? message : defaultMsg;
	}

	public String validate(Field field) {
	    return null;
	}
}

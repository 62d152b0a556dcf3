package de.elbetec.libs.forms.validator;

import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Validator;

/**
 * Fails with "length" when a value has fewer characters than the attribute min or more than max;
 * either may be left out, and an empty value is left to NotEmpty.
 */
public class Length extends Validator {
	@Override
	public String validate(Field field) {
		if (field.value == null || field.value.isEmpty()) return null;
		int length = field.value.length();
		// Counts UTF-16 chars, so an emoji counts as two. A non-numeric bound throws
		// NumberFormatException.
		if (properties.containsKey("min") && length < Integer.parseInt(properties.get("min"))) return createErrorMessage("length");
		if (properties.containsKey("max") && length > Integer.parseInt(properties.get("max"))) return createErrorMessage("length");
		return null;
	}
}

package de.elbetec.libs.forms.validator;

import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Validator;

/**
 * Fails with "minmax" when a value is not a whole number or lies below the attribute min or above
 * max; either may be left out, and an empty value is left to NotEmpty.
 */
public class MinMax extends Validator {
	@Override
	public String validate(Field field) {
		if (field.value == null || field.value.isEmpty()) return null;
		long number;
		try {
			// Trimmed first, so " 42 " passes. Decimals like 4.5 and numbers outside the long
			// range fail with minmax.
			number = Long.parseLong(field.value.trim());
		} catch (NumberFormatException e) {
			return createErrorMessage("minmax");
		}
		// A non-numeric bound throws NumberFormatException.
		if (properties.containsKey("min") && number < Long.parseLong(properties.get("min"))) return createErrorMessage("minmax");
		if (properties.containsKey("max") && number > Long.parseLong(properties.get("max"))) return createErrorMessage("minmax");
		return null;
	}
}

package de.elbetec.libs.forms.validator;

import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Validator;

/**
 * Fails with "empty" when the value is missing or only blanks.
 */
public class NotEmpty extends Validator {
	@Override
	public String validate(Field field) {
		// trim() treats every character up to U+0020, tabs and newlines included, as blank.
		if (field.value == null || field.value.trim().isEmpty()) return createErrorMessage("empty");
		return null;
	}
}

package de.elbetec.libs.forms.validator;

import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Validator;

import java.util.regex.Pattern;

/**
 * Fails with "email" when a value is not an e-mail address; an empty value is left to NotEmpty.
 */
public class Email extends Validator {
	private static final Pattern EMAIL = Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$");

	@Override
	public String validate(Field field) {
		if (field.value == null || field.value.isEmpty() || EMAIL.matcher(field.value).matches()) return null;
		return createErrorMessage("email");
	}
}

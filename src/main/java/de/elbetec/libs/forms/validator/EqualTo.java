package de.elbetec.libs.forms.validator;

import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Form;
import de.elbetec.libs.forms.Validator;

/**
 * Fails with "equal" when the value differs from the property "value" (set in the form or by the
 * screen, e.g. the stored password), or, without it, from the value of the field named in the
 * attribute field.
 */
public class EqualTo extends Validator {
	@Override
	public String validate(Field field) {
		// The property value wins over field when both are set.
		String expected = properties.get("value");
		Form form = field.getForm();
		if (expected == null && form != null) expected = form.getValue(properties.get("field"));
		// A null value compares as "".
		String value = field.value != null ? field.value : "";
		// If no expected value is found, expected stays null and the check always fails.
		return value.equals(expected) ? null : createErrorMessage("equal");
	}
}

package de.elbetec.libs.forms.validator;

import de.elbetec.libs.forms.Field;
import de.elbetec.libs.forms.Validator;
import de.elbetec.libs.utils.DateHelper;

import java.util.Date;

/**
 * Fails with "future" when a date value (yyyyMMddHHmmss, as the datepicker stores it) lies after
 * now; an empty or unreadable value is left to other validators.
 */
public class NotInFuture extends Validator {
	@Override
	public String validate(Field field) {
		Date date = field.value != null ? DateHelper.parse(field.value, "yyyyMMddHHmmss") : null;
		// Compared with the device clock at validation time; a date equal to now passes.
		if (date != null && date.after(new Date())) return createErrorMessage("future");
		return null;
	}
}

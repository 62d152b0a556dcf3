package de.elbetec.libs.forms.fields;

import de.elbetec.libs.common.xml.Node;
import de.elbetec.libs.forms.Field;

/**
 * A country picker field; it keeps its value as any other field does.
 */
public class CountryPickerFied extends Field {
	public CountryPickerFied(Node node) {
		// The node is read by Field only; no options are parsed here.
		super(node);
	}
}

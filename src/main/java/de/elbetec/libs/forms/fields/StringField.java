package de.elbetec.libs.forms.fields;

import de.elbetec.libs.common.xml.Node;
import de.elbetec.libs.forms.Field;

/**
 * A one-line text field; the view reads the properties secure, keyboard and hint.
 */
public class StringField extends Field {
	public StringField(Node node) {
		// The node, properties included, is read by Field.
		super(node);
	}
}

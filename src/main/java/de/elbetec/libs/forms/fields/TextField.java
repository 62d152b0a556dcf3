/*
 * Adds nothing to Field; the node goes straight to its constructor.
 */
package de.elbetec.libs.forms.fields;

import de.elbetec.libs.common.xml.Node;
import de.elbetec.libs.forms.Field;

/**
 * A multi-line text field.
 */
public class TextField extends Field {
	public TextField(Node node) {
		super(node);
	}
}

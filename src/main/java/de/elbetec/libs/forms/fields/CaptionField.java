package de.elbetec.libs.forms.fields;

import de.elbetec.libs.common.xml.Node;
import de.elbetec.libs.forms.Field;

/**
 * A caption or metaquestion: a title and subtitle shown between fields, without a value of its own.
 */
public class CaptionField extends Field {
	public CaptionField(Node node) {
		// Everything is read from the node by Field.
		super(node);
	}
}

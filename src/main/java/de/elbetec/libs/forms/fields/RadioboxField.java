package de.elbetec.libs.forms.fields;

import de.elbetec.libs.common.xml.Node;
import de.elbetec.libs.forms.Field;

/**
 * One option of a radio group: several radiobox fields share a name, each carries its option key
 * in the property "option", and the shared value is the key of the checked one.
 */
public class RadioboxField extends Field {
	/**
	 * Starts unchecked; the constructor does not read this from the node.
	 */
	public boolean checked = false;

	public RadioboxField(Node node) {
		super(node);
	}
}

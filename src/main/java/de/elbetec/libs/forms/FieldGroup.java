/*
 * Holds a named, titled list of fields built from the field children of an XML node, and validates
 * or checks those fields together.
 */
package de.elbetec.libs.forms;

import de.elbetec.libs.common.xml.Node;

import java.util.ArrayList;
import java.util.List;

public class FieldGroup {

	public String name = "";
	public String title = "";

	public List<Field> fields = new ArrayList<>();

	public FieldGroup(Node node) {
		if (node.hasAttribute("name")) {
			name = node.getAttribute("name");
		}
		if (node.hasAttribute("title")) {
			title = node.getAttribute("title");
		}

		// fill fields
		for (Node child : node.getChildNodes()) {
			if (child.name.equals("field")) {
				// Fields are created here but not attached; Fieldset attaches them when it copies
				// the group's fields into its own list.
				addField(Field.create(child));
			}
		}
	}

	public FieldGroup() {
	}

	public void addField(Field field) {
		fields.add(field);
	}

	public boolean isValid() {
		for (Field field : fields) {
			if (field.isValid() == false) {
				return false;
			}
		}

		return true;
	}


	public void validate() {
		for (Field field : fields) {
			field.validate();
		}
	}
}

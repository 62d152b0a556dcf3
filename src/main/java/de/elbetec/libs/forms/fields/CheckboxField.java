package de.elbetec.libs.forms.fields;

import de.elbetec.libs.common.xml.Node;
import de.elbetec.libs.forms.Field;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A checkbox, or a list of them: a single checkbox has the value "true" or "false", a multicheckbox
 * or multiselect the chosen option keys joined with ", ". Options come from the child nodes
 * {@code <option value="key" title="label"/>}, kept in document order.
 */
public class CheckboxField extends Field {
	public Map<String, String> values = new LinkedHashMap<>();

	public CheckboxField(Node node) {
		super(node);
		// A field built without a node has no options.
		if (node == null) return;
		for (Node option : node.getChildNodes("option")) {
			// A repeated option key keeps its first position but takes the last title.
			values.put(option.getAttribute("value"), option.getAttribute("title"));
		}
	}
}

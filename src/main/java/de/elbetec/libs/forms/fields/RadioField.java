package de.elbetec.libs.forms.fields;

import de.elbetec.libs.common.xml.Node;
import de.elbetec.libs.forms.Field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One choice out of several (radio, radioscala, colorpicker): the value is the chosen option key.
 * Options come from the child nodes {@code <option value="key" title="label"/>} in document order;
 * an option with disabled="true" is shown but cannot be chosen.
 */
public class RadioField extends Field {
	public Map<String, String> values = new LinkedHashMap<>();
	public Collection<String> disabledChoices = new ArrayList<>();

	public RadioField(Node node) {
		super(node);
		// Without a node there are no options and no disabled choices.
		if (node == null) return;
		for (Node option : node.getChildNodes("option")) {
			values.put(option.getAttribute("value"), option.getAttribute("title"));
			// Only the exact text "true" disables an option. A key repeated in the node is added
			// to disabledChoices once per repeat.
			if ("true".equals(option.getAttribute("disabled"))) disabledChoices.add(option.getAttribute("value"));
		}
	}
}

/*
 * Parses a form definition XML into fieldsets and is the entry point for reading and writing
 * values, validating and rendering. Child nodes named fieldset become fieldsets. The first other
 * child that is not info turns the root node itself into a default fieldset holding the root's
 * direct field and group children. setValue updates every field with a name, recomputes displayif
 * states, then notifies the observable and the optional listener with the first changed field.
 * Rendering goes through layoutRenderer, which the caller sets.
 */
package de.elbetec.libs.forms;

import android.content.Context;
import android.util.Log;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.xml.Node;
import de.elbetec.libs.layout.YLayout;
import de.elbetec.libs.utils.ListHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import observable.DateSubject;

public class Form {
	public DateSubject changedFieldsObservable = new DateSubject();
	private static final String TAG = "frm:";
    public String name;
	public boolean isUsingTranslations = false;
	public LayoutRenderer layoutRenderer;
	public boolean locked = false;

    private final List<Fieldset> fieldsets = new ArrayList<>();
	private OnFieldChangeListener onFieldChangeListener;

	/**
	 * The string is parsed with Node.parse, and the result is handled like any root node.
	 */
	public Form(String readXMl) {
		this(Node.parse(readXMl));
	}

	public Form(Node rootNode) {
		Log.d(TAG, "got root node: " + rootNode.name);

		// Ensures root-level fields produce at most one default fieldset, however many
		// non-fieldset children there are.
		boolean fieldsetDefaultCreated = false;

		// read attributes
		if (rootNode.hasAttribute("name")) {
			name = rootNode.getAttribute("name");
		}
		String isUsingTranslationsStr = rootNode.getAttribute("usingtranslations");
		if (isUsingTranslationsStr != null) {
			isUsingTranslations = isUsingTranslationsStr.equals("true");
		}

		// read fieldsets
		for (Node fieldsetNode : rootNode.getChildNodes()) {
			if (fieldsetNode.name.equals("fieldset")) {
				fieldsets.add(new Fieldset(fieldsetNode, this));
			} else if (fieldsetNode.name.equals("info")) {
				// ignore in stock implementation
			} else if (!fieldsetDefaultCreated) {
				// For root children field, field, fieldset, the first field creates the default
				// fieldset holding both fields, and the list ends up as [default, fieldset]. The
				// default fieldset's constructor ignores the fieldset child itself.
				Fieldset fieldset = new Fieldset(rootNode, this);
				// Overwrites the name the Fieldset constructor read, using the root's name
				// attribute as is.
				fieldset.name = rootNode.getAttribute("name");
                fieldset.title = "Default";
				fieldsets.add(fieldset);
				fieldsetDefaultCreated = true;
			}
		}
	}

	public Form(String name, boolean isUsingTranslations) {
		this.name = name;
		this.isUsingTranslations = isUsingTranslations;
	}

    public void addFieldset(Fieldset fieldset) {
		fieldsets.add(fieldset);
	}

	public void calculateFieldsStatus() {
        for (Fieldset fieldset : fieldsets) {
            fieldset.calculateFieldsStatus();
        }
    }

	@Deprecated
	public void clearErrors() {
		// Clears the stored errors of each field only; marks already drawn by the renderer are
		// left as they are.
		for (Field field : getFields()) {
			field.clearErrors();
		}
	}

	@Deprecated
	public void forceRedraw() {
		if (layoutRenderer != null) {
			layoutRenderer.forceRedraw();
		}
	}

    public List<Fieldset> getAllFieldsets() {
		// Returns the internal list, so changes made by the caller change the form.
		return fieldsets;
	}

	public List<Field> getErrorFields() {
		List<Field> result = new ArrayList<>();
		for (Fieldset fieldset : fieldsets) {
			// Keeps fieldset order, then field order within each fieldset.
			result.addAll(ListHelper.findAll(fieldset.fields, field -> !field.isValid()));
		}
		return result;
	}

	public Field getField(String name) {
		// The first fieldset that has a field with this name wins.
		for (Fieldset fieldset : fieldsets) {
			Field field = fieldset.getField(name);
			if (field != null) {
				return field;
			}
		}
		return null;
	}

	public List<Field> getFields() {
		ArrayList<Field> result = new ArrayList<>();
		for (Fieldset fieldset : fieldsets) {
			result.addAll(fieldset.fields);
		}
		return result;
	}

	public Fieldset getFieldset(String name) {
		for (Fieldset fieldset : fieldsets) {
			if (fieldset.name != null && fieldset.name.equals(name)) {
				return fieldset;
			}
		}
		return null;
	}

	public String getTranslatedName() {
		if (isUsingTranslations) {
			return CommonUtils.i18n(name);
		} else {
			return name;
		}
	}

	public String getValue(String name) {
		Field field = getField(name);
		// Returns "" when no field has this name.
		return (field != null) ? field.value : "";
	}

	/**
	 * Leaves out noValue fields, fields whose value is null or empty, and disabled fields. When
	 * names repeat, a later field overwrites an earlier one in the map.
	 */
	public Map<String, String> getValues() {
		HashMap<String, String> result = new HashMap<>();
		String value;

		for (Field field : getFields()) {
			if (field.noValue == false && (value = field.value) != null && !value.isEmpty()) {
                if (field.disabled) continue;
				result.put(field.name, field.value);
			}
		}
		return result;
	}

	/**
	 * Only reads stored errors; call validate first.
	 */
	public boolean isValid() {
		for (Fieldset fieldset : fieldsets) {
			if (fieldset.isValid() == false) {
				return false;
			}
		}

		return true;
	}

	public List<YLayout> render(Context context) {
		if (layoutRenderer != null) {
			return layoutRenderer.renderForm(this, context);
		}
		return Collections.emptyList();
	}

	public void setOnFieldChangeListener(OnFieldChangeListener l) {
		this.onFieldChangeListener = l;
	}

	/**
	 * Notifies only when showInfo is true and at least one field matched; hiding the info notifies
	 * nobody.
	 */
	public void setShowInfo(String name, boolean showInfo) {
		ArrayList<Field> changedFields = new ArrayList<>();

		boolean changed = false;
		for (Field field : getFields()) {
			if (field.name.equals(name)) {
				changedFields.add(field);
			}
		}

		for (Field field : changedFields) {
			field.showInfo = showInfo;
			changed = true;
		}

		if (changed && showInfo) {
			// pick first of changed fields
			Field firstChangedField = changedFields.get(0);

			changedFieldsObservable.emit(firstChangedField);

			if (onFieldChangeListener != null) {
				onFieldChangeListener.fieldChanged(firstChangedField);
			}
		}
	}

	/**
	 * An unknown name does nothing. When several fields share the name, all get the value, but
	 * only the first is locked and reported.
	 */
	public void setValue(String name, String value) {
		ArrayList<Field> changedFields = new ArrayList<>();

		boolean changed = false;
		for (Field field : getFields()) {
			if (field.name.equals(name)) {
				changedFields.add(field);
			}
		}

		for (Field field : changedFields) {
			field.value = value;
			changed = true;
		}

		if (changed) {
			// Recomputes disabled states before notifying, so listeners see the updated flags.
			calculateFieldsStatus();
			// pick first of changed fields
			Field firstChangedField = changedFields.get(0);
			firstChangedField.locked = locked;
			changedFieldsObservable.emit(firstChangedField);

			if (onFieldChangeListener != null) {
				onFieldChangeListener.fieldChanged(firstChangedField);
			}
		}
	}

	public void setValues(Map<String, ?> values) {
		if (values != null) {
			for (Map.Entry<String, ?> data: values.entrySet()) {
				// String.valueOf turns a null map value into the string "null".
				setValue(data.getKey(), String.valueOf(data.getValue()));
			}
		}
	}

	public void validate() {
		for (Fieldset fieldset : fieldsets) {
			fieldset.validate();
		}
	}

	public interface OnFieldChangeListener {
		void fieldChanged(Field field);
	}
}

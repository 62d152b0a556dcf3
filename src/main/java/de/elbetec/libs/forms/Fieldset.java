/*
 * Collects the fields of one XML fieldset into a flat list, both direct field children and those
 * inside group children, and also keeps the groups. Every field added through addField is attached
 * to the owning form and to this fieldset. calculateFieldsStatus evaluates each field's displayif
 * against values from the whole form and sets disabled. When any state changed, it asks the form's
 * renderer to reapply visibility. Validation and validity checks run over the flat list.
 */
package de.elbetec.libs.forms;

import android.util.Log;

import de.elbetec.libs.common.xml.Node;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Fieldset {
    public List<Field> fields = new ArrayList<>();
    public List<FieldGroup> groups = new ArrayList<>();

    public boolean disabled = false;
    public String name = "";
    public String title = "";
    /**
     * Held weakly, so the fieldset does not keep its form alive.
     */
    public WeakReference<Form> form;
    private static final String TAG = "frm:";

    public Fieldset(String name, Form form) {
        this.form = new WeakReference<>(form);
        this.name = name;
    }

    /**
     * Form also calls this with its root node to build a default fieldset.
     */
    public Fieldset(Node node, Form form) {
        this.form = new WeakReference<>(form);

        String nameAttribute = node.getAttribute("name");
        if (nameAttribute != null) {
            name = nameAttribute;
        }
        if (node.hasAttribute("disabled")) {
            disabled = node.getAttribute("disabled").equals("true");
        }
        if (node.hasAttribute("title")) {
            title = node.getAttribute("title");
        }

        // fill fields / groups
        for (Node child : node.getChildNodes()) {
            if (child.name.equals("field")) {
                // Document order is kept, with a group's fields placed where the group appears.
                addField(Field.create(child));
            } else if (child.name.equals("group")) {
                FieldGroup group = new FieldGroup(child);
                groups.add(group);
                for (Field field : group.fields) {
                    addField(field);
                }
            }
        }
    }

    /**
     * Returns true when the field should be disabled, i.e. the condition does NOT hold. The
     * expression is "name op value" split on single spaces, so a value containing spaces never
     * matches three parts. For "age eq 18" the field is enabled only while age equals "18". Any
     * unparsable expression, unknown operator, missing form or unknown field returns false, which
     * leaves the field enabled.
     */
    private boolean isDisabledByDisplayif(String displayif) {
        String[] parts = displayif.split(" ");
        if (parts.length == 3) {
            Form form = getForm();
            if (form != null) {
                Field field = form.getField(parts[0]);
                if (field != null) {
                    // NOTE value of disabled field considered as ""
                    String value = field.value;
                    if (field.disabled) value = "";
                    if (parts[1].equals("eq")) return !value.equals(parts[2]);
                    if (parts[1].equals("ct")) return !value.contains(parts[2]);
                }
            }
        }
        Log.e(TAG, "!!! wrong visibility calculation !!!");
        return false;
    }

    public void addField(Field field) {
        // If the form has already been collected, the field is attached to null and its nice-text
        // methods stop translating.
        field.attach(form.get(), this);
        fields.add(field);
    }

    /**
     * Inserts after the named field in the flat list and in every group that contains it. For
     * example, fields [a, b, c] with addFieldAfter(x, "b") become [a, b, x, c]. If no field has
     * that name, nothing is added and x stays unattached.
     */
    public void addFieldAfter(Field field, String adirector) {
        Field refField = getField(adirector);
        if (refField != null) {
            int fieldIndex = fields.indexOf(refField);
            field.attach(form.get(), this);
            fields.add(fieldIndex + 1, field);

            for (FieldGroup group : groups) {
                if (group.fields.contains(refField)) {
                    int refFieldIndex = group.fields.indexOf(refField);
                    group.fields.add(refFieldIndex + 1, field);
                }
            }
        }
    }

    public void addGroup(FieldGroup group) {
        groups.add(group);
        for (Field field : group.fields) {
            addField(field);
        }
    }

    /**
     * Makes a single pass in list order. A condition that reads a field updated later in the same
     * pass sees that field's earlier disabled state.
     */
    public void calculateFieldsStatus() {
        boolean changed = false;
        for (Field field : fields) {
            if (!field.displayif.equals("")) {
                boolean prevState = field.disabled;
                field.disabled = isDisabledByDisplayif(field.displayif);
                if (prevState != field.disabled) {
                    changed = true;
                    Log.d(TAG, "state of "+field.name+" changed to "+field.disabled);
                }
            }
        }

        // The renderer is called only when at least one field actually changed.
        if (changed) {
            Form form = getForm();
            if (form != null && form.layoutRenderer != null) {
                Log.d(TAG, "got both form and renderer");
                form.layoutRenderer.applyFieldsVisibility();
            }
        }
    }

    public FieldGroup get1stGroup() {
        if (groups.size() > 0) return groups.get(0);
        return null;
    }

    public Field getField(String name) {
        for (Field field : fields) {
            // With duplicate names, the first field in the list wins.
            if (field.name.equals(name)) return field;
        }
        return null;
    }

    public Form getForm() {
        return form != null ? form.get() : null;
    }

    public FieldGroup getGroup(String name) {
        for (FieldGroup group : groups) {
            if (group.name.equals(name)) return group;
        }
        return null;
    }

    /**
     * Only reads stored errors, so validate must run first; it stops and logs at the first invalid
     * field.
     */
    public boolean isValid() {
        for (Field field : fields) {
            if (field.isValid() == false) {
                Log.d(TAG, "error in field: " + field.name + " : " + field.errors);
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

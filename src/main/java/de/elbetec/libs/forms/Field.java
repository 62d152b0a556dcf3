/*
 * Builds a form field from an XML node, reads its attributes and validator children, validates it,
 * and turns its error keys into translated messages. The static factory picks a subclass from the
 * type string and then sets type to that string. The field reaches its form and fieldset only
 * through weak references set by attach. Until attach runs, or after those objects are collected,
 * getForm returns null and the nice-text methods return raw strings. validate replaces the error
 * list that isValid and the error getters read.
 */
package de.elbetec.libs.forms;

import android.util.Log;

import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.xml.Node;
import de.elbetec.libs.forms.fields.CaptionField;
import de.elbetec.libs.forms.fields.CheckboxField;
import de.elbetec.libs.forms.fields.CountryPickerFied;
import de.elbetec.libs.forms.fields.RadioField;
import de.elbetec.libs.forms.fields.RadioboxField;
import de.elbetec.libs.forms.fields.StringField;
import de.elbetec.libs.forms.fields.TextField;
import de.elbetec.libs.forms.validator.Email;
import de.elbetec.libs.forms.validator.EqualTo;
import de.elbetec.libs.forms.validator.Length;
import de.elbetec.libs.forms.validator.MinMax;
import de.elbetec.libs.forms.validator.NotEmpty;
import de.elbetec.libs.forms.validator.NotInFuture;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Field {
	public boolean disabled = false;
	public boolean exportDisabled = false;
	/**
	 * When true, Form.getValues leaves this field out even if it has a value.
	 */
	public boolean noValue = false;
	/**
	 * Form.setValue copies the form's locked flag onto the first field it changes.
	 */
	public boolean locked = false;
	public String name = "";
	public String value = "";
	public String title = "";
	public String text = "";
	public String subtitle = "";
	public String type = "";
	public String control = "";
	public boolean showInfo = false;
	public String mode = "";
	public String maxChar = "";
	/**
	 * Parsed with Integer.parseInt, so a non-numeric resolution attribute makes the constructor
	 * throw NumberFormatException.
	 */
	public int resolution = 1;
	/**
	 * An expression of the form "name op value" that Fieldset.calculateFieldsStatus evaluates to
	 * set disabled; when empty, disabled is never recomputed.
	 */
	public String displayif = "";
	public List<String> errors = new ArrayList<>();
	/**
	 * The constructor replaces this with the node's full attribute map; getNiceHint reads the
	 * "hint" entry from it.
	 */
	public Map<String, String> properties = new HashMap<>();

	public List<Validator> validators = new ArrayList<>();
	/**
	 * Held weakly, so a field does not keep its form or fieldset alive.
	 */
	private WeakReference<Form> form;
	private WeakReference<Fieldset> fieldset;

	public static Field create(Node node) {
		// The node must carry a type attribute, because create calls equals on it.
		return create(node.getAttribute("type"), node);
	}

	public static Field create(String type, Node node) {
		Field field;

		// Matching is exact and case-sensitive; any other type, for example "date", falls through
		// to a plain Field.
		if (type.equals("string")) field = new StringField(node);
		else if (type.equals("caption") || type.equals("metaquestion")) field = new CaptionField(node);
		else if (type.equals("text")) field = new TextField(node);
		else if (type.equals("radiobox")) field = new RadioboxField(node);
		else if (type.equals("radio") || type.equals("radioscala") || type.equals("colorpicker")) {
			field = new RadioField(node);
		} else if (type.equals("checkbox")
			|| type.equals("multicheckbox")
			|| type.equals("multiselect")
			|| type.equals("checkboxspecial")) field = new CheckboxField(node);
		else if (type.equals("countrypicker")) field = new CountryPickerFied(node);
		else field = new Field(node);

		// The constructor has already read type from the node, so with create(String, Node) the
		// argument overrides the attribute.
		field.type = type;
		return field;
	}

	public Field(Node node) {
		// A null node leaves every field at its default and adds no validators.
		if (node == null) return;


		// read attributes
		name = node.getAttribute("name");
		// Only name gets this fallback; value, title and text keep whatever getAttribute returns.
		if (name == null) name = "";

		value = node.getAttribute("value");
		title = node.getAttribute("title");
		text = node.getAttribute("text");
		type = node.getAttribute("type");

		// Optional attributes keep their defaults when absent.
		if (node.hasAttribute("control")) control = node.getAttribute("control");
		if (node.hasAttribute("mode")) mode = node.getAttribute("mode");
		if (node.hasAttribute("maxchar")) maxChar = node.getAttribute("maxchar");
		if (node.hasAttribute("resolution")) resolution = Integer.parseInt(node.getAttribute("resolution"));
		// Only the exact string "true" sets the flag; "TRUE" or "1" leave it false.
		if (node.hasAttribute("disabled")) disabled = node.getAttribute("disabled").equals("true");
		if (node.hasAttribute("export-disabled"))
			exportDisabled = node.getAttribute("export-disabled").equals("true");
		if (node.hasAttribute("displayif")) displayif = node.getAttribute("displayif");
		if (node.hasAttribute("subtitle")) subtitle = node.getAttribute("subtitle");

		// keep all node attributes as properties
		properties = node.attributes;

		// parse validation rules
		for (Node validatorNode : node.getChildNodes("validator")) {
			String validatorType = validatorNode.getAttribute("type");
			Validator validator = null;
			// Type names are case-sensitive and mixed: "notempty" is lower case while "equalTo",
			// "minMax" and "notInFuture" are camel case.
			if (validatorType.equals("notempty")) validator = new NotEmpty();
			else if (validatorType.equals("email")) validator = new Email();
			else if (validatorType.equals("length")) validator = new Length();
			else if (validatorType.equals("equalTo")) validator = new EqualTo();
			else if (validatorType.equals("minMax")) validator = new MinMax();
			else if (validatorType.equals("notInFuture")) validator = new NotInFuture();

			// An unknown validator type leaves validator null, and that node is dropped without
			// any error.
			if (validator != null) {
				validator.type = validatorType;
				if (validatorNode.hasAttribute("message"))
					validator.message = validatorNode.getAttribute("message");
				// With stop="true", validate ends this field's checks as soon as this validator
				// reports an error.
				if (validatorNode.hasAttribute("stop"))
					validator.stopAfterValidation = validatorNode.getAttribute("stop").equals("true");


				// keep all validator attributes as its properties
				validator.properties = validatorNode.attributes;

				// Validators run in the order of their child nodes.
				validators.add(validator);
			}
		}
	}

	/**
	 * Uses the most specific translation key that exists. For form "reg", field "email" and error
	 * "notempty" it tries "reg_email_notempty", "reg_notempty", "email_notempty", then
	 * "error_notempty". If none exists, the raw error is passed to i18n. The format arguments are
	 * the nice title, the name and the nice subtitle. Without a form, the raw error is returned
	 * untranslated.
	 */
	private String getNiceError(String error) {
		Form form = getForm();
		if (error == null || form == null) return error;
		String[] keys = new String[]{
			form.name + "_" + this.name + "_" + error,
			form.name + "_" + error,
			this.name + "_" + error,
			"error_" + error
		};
		for (String key : keys) {
			if (CommonUtils.hasI18nKey(key)) {
				error = key;
				break;
			}
		}
		return CommonUtils.i18n(error, new String[]{getNiceTitle(), this.name, getNiceSubTitle()});
	}

	public void addError(String error) {
		errors.add(error);
	}

	/**
	 * Fieldset.addField and addFieldAfter call this; the form link it sets is what lets the
	 * nice-text methods translate.
	 */
	public void attach(Form form, Fieldset fieldset) {
		this.form = new WeakReference<>(form);
		this.fieldset = new WeakReference<>(fieldset);
	}

	public void clearErrors() {
		// Assigns a new list instead of clearing, so a list obtained earlier from errors keeps its
		// old entries.
		errors = new ArrayList<>();
	}

	public Fieldset getFieldset() {
		return fieldset != null ? fieldset.get() : null;
	}

	public String getFirstError() {
		// Throws IndexOutOfBoundsException when there are no errors, so check isValid first.
		return errors.get(0);
	}

	public String getFirstNiceError() {
		return getNiceError(getFirstError());
	}

	public Form getForm() {
		return form != null ? form.get() : null;
	}

	public List<String> getNiceErrors() {
		ArrayList<String> result = new ArrayList<>();
		for (String error : errors) {
			result.add(getNiceError(error));
		}
		return result;
	}

	/**
	 * Returns "" when there is no hint property, and translates the hint only when the form uses
	 * translations.
	 */
	public String getNiceHint() {
		Form form = getForm();
		String result = "";
		if (properties.containsKey("hint")) {
			result = properties.get("hint");
			if (form != null && form.isUsingTranslations) {
				result = CommonUtils.i18n(result);
			}
		}
		return result;
	}

	public String getNiceSubTitle() {
		Form form = getForm();
		// An empty subtitle is never passed to i18n.
		if (form != null && form.isUsingTranslations && !subtitle.equals("")) {
			return CommonUtils.i18n(subtitle);
		}
		return subtitle;
	}

	public String getNiceText() {
		Form form = getForm();
		if (form != null && form.isUsingTranslations && !text.equals("")) {
			return CommonUtils.i18n(text);
		}
		Log.d("titleGetNiceTitle", text);
		return text;
	}

	public String getNiceTitle() {
		Form form = getForm();
		if (form != null && form.isUsingTranslations && !title.equals("")) {
			return CommonUtils.i18n(title);
		}
		Log.d("titleGetNiceTitle", title);
		return title;
	}

	/**
	 * Reflects only the last validate call and any added errors; a field that was never validated
	 * counts as valid.
	 */
	public boolean isValid() {
		return errors.size() == 0;
	}

	/**
	 * A disabled field ends with an empty error list, so fields hidden by displayif never make the
	 * form invalid. Each validator returns null on success or an error string, which getNiceError
	 * later resolves.
	 */
	public void validate() {
		errors = new ArrayList<String>();
		if (!disabled) {
			for (Validator validator: validators) {
				String error = validator.validate(this);
				if (error != null) {
					errors.add(error);
					// Only a failing validator that has the stop flag halts the loop; a passing
					// one does not.
					if (validator.stopAfterValidation) {
						return; // stop field validation
					}
				}
			}
		}
	}
}

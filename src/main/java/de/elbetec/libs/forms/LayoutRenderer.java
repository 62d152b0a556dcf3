/*
 * Base renderer that turns a form into Yoga-based YLayout lists. Here renderGroup returns an empty
 * list and applyFields does nothing, so layouts come only from code that overrides them.
 * renderForm walks fieldsets and their groups in order. markErrors, clearErrors and
 * applyFieldsVisibility reach the layouts in renderedLayouts through the two callback interfaces.
 * rootView is held weakly and is laid out again after error marks change.
 */
package de.elbetec.libs.forms;

import android.content.Context;
import android.util.Log;

import com.facebook.yoga.YogaNodeJNIBase;

import de.elbetec.libs.layout.YLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LayoutRenderer {
	/**
	 * Nothing in this class adds to this list, so the error and visibility methods reach only
	 * layouts placed here from outside.
	 */
	protected List<YLayout> renderedLayouts = new ArrayList<>();
	protected WeakReference<YLayout> rootView;

	public void markErrors() {
		markErrors(true);
	}

	public void markErrors(boolean completeForm) {
		for (YLayout layout : renderedLayouts) {
			if (layout instanceof CanMarkErrors) {
				((CanMarkErrors) layout).markErrors();
			}
		}

		// force layout update
		YLayout owner = getRootView();
		// Re-applies layout to the root's children so the changed error marks take effect; nothing
		// happens if no root view is set or it was collected.
		if (owner != null) owner.applyToChildren();
	}

	public void applyFields(boolean useLocked, boolean completeForm) {
	}

	public void applyFieldsVisibility() {
		for (YLayout layout : renderedLayouts) {
			if (layout instanceof CanChangeVisibility) {
				((CanChangeVisibility) layout).applyFieldsVisibility();
			}
		}
	}

	public void clearErrors() {
		for (YLayout layout : renderedLayouts) {
			if (layout instanceof CanMarkErrors) {
				((CanMarkErrors) layout).clearErrrors();
			}
		}

		// force layout update
		YLayout owner = getRootView();
		if (owner != null) owner.applyToChildren();
	}

	@Deprecated
	public YLayout createFormLayouts(Form form, Context context) {
	    return null;
	}

	public void forceRedraw() {
		// only the owner of the first rendered layout is updated
		for (YLayout layout : renderedLayouts) {
			YogaNodeJNIBase parent = layout.getOwner();
			if (parent != null && parent instanceof YLayout) {
				Log.d("frm:", "applying to children");
				((YLayout) parent).applyToChildren();
			}
			// The loop breaks after its first element, whether or not that layout's owner is a
			// YLayout.
			break;
		}
	}

	public YLayout getRootView() {
		return rootView != null ? rootView.get() : null;
	}

	/**
	 * Renders only groups; fields placed directly in the fieldset outside any group produce no
	 * layout here.
	 */
	public List<YLayout> renderFieldset(Fieldset fieldset, Context context) {
		ArrayList<YLayout> result = new ArrayList<>();
		for (FieldGroup group: fieldset.groups) {
			result.addAll(renderGroup(group, context));
		}
		return result;
	}

	public List<YLayout> renderForm(Form form, Context context) {
		ArrayList<YLayout> result = new ArrayList<>();
		// render all fieldsets
		for (Fieldset fieldset : form.getAllFieldsets()) {
			result.addAll(renderFieldset(fieldset, context));
		}
		return result;
	}

	public List<YLayout> renderGroup(FieldGroup group, Context context) {
		return new ArrayList<>();
	}

	public void setRootView(YLayout rootView) {
		this.rootView = new WeakReference<>(rootView);
	}

	public interface CanChangeVisibility {
		void applyFieldsVisibility();
	}

	public interface CanMarkErrors {
		void clearErrrors();
		void markErrors();
	}
}
